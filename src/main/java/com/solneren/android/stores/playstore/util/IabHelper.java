/*
 * Wraps the billing service's remote calls so that each public operation builds an IabResult at
 * once and posts its listener. startSetup fills mService, and begin gates every later operation,
 * first on mService and then on the single async mark. A purchase is split over two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult matches a
 * result against them, clears them and ends the mark. Every purchase that reaches a listener or an
 * Inventory has passed verify against mPublicKey.
 */
package com.solneren.android.stores.playstore.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3 of its protocol, for the store classes:
 * binds the service, asks for product details and owned purchases, opens the purchase screen,
 * consumes purchases, and verifies every purchase's signature (SHA1withRSA over the purchase JSON)
 * with the app's base64 X.509 RSA public key. An unverified purchase is never handed out.
 *
 * Threading: a service call runs at once on the thread that asks for it (GShellIAB and
 * PDBillingGoogle post queries, purchases and multi-consumes to the UI thread themselves; the
 * single consume comes from the engine's thread); its listener is then called later through a
 * Handler of the main looper, never from inside the call. Setup's listener is called from
 * onServiceConnected, which runs on the main looper.
 *
 * One async operation at a time: an async call marks itself running (flagStartAsync) until its
 * work is done; for the purchase flow that is when handleActivityResult takes its result. An async
 * call made meanwhile does not run: its listener gets an ERROR_BUSY result. flagEndAsync clears the
 * mark (the store classes call it before a fresh product query).
 */
public class IabHelper {
    /**
     * 0 and the positive codes come from the service itself, while the negative ones are made only
     * by this class; startSetup also passes the service codes 2 and 3 directly.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int ERROR_REMOTE = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_BUSY = -1006;
    public static final int ERROR_NOT_SET_UP = -1007;

    /**
     * Sent as the version on every service call and checked in setup through isBillingSupported.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inv is null unless the result is a success. */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /** info is null unless the result is a success. */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Bound to the main looper explicitly, so it works whichever thread builds the helper, and
     * every listener runs on the main thread after the call that posted it has returned.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    private String mTag = "IabHelper";
    private ServiceConnection mConnection;
    /**
     * Written on the main thread in the connection callbacks and read by calls on other threads.
     * It is non-null only after a successful setup and until a disconnect or dispose.
     */
    private volatile IInAppBillingService mService;
    /**
     * Name of the async operation that owns the mark, or null when idle; read and written only
     * inside the two synchronized methods.
     */
    private String mAsyncOperation;
    private int mPurchaseRequestCode;
    /**
     * Set together with mPurchaseRequestCode when the purchase screen opens; a non-null value
     * means a purchase is waiting for its activity result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is used so the helper holds no activity, and bindService and
        // unbindService use the same context.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebug = enable;
        mTag = tag;
    }

    /** Binds the billing service and checks it sells in-app items; the listener hears how it went. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A non-null connection means setup has started; a service that is also set means it
        // finished, otherwise binding is still under way and the caller gets ERROR_BUSY.
        if (mConnection != null) {
            final IabResult r = mService != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup already done")
                    : new IabResult(ERROR_BUSY, "Setup is already running");
            mMain.post(() -> listener.onIabSetupFinished(r));
            return;
        }
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            // Code 3 is the service's Billing unavailable in IabResult's table.
            mMain.post(() -> listener.onIabSetupFinished(new IabResult(3, "No billing service on this device")));
            return;
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After dispose, or after a failed setup followed by a new one, mConnection is
                // null or another object, so a late callback returns here without calling its
                // listener.
                if (mConnection != this) {
                    return; // disposed meanwhile
                }
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int code = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE);
                    // Any nonzero code from the service becomes the result as it stands, so
                    // isSuccess fails and setup is undone below.
                    result = new IabResult(code, code == 0 ? "Setup done" : "In-app billing v3 not supported");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE, "Remote exception during setup");
                }
                if (result.isSuccess()) {
                    mService = service;
                } else {
                    // Unbinding and clearing the connection on failure lets a later startSetup try
                    // again from scratch.
                    mContext.unbindService(this);
                    mConnection = null;
                }
                logDebug(result.getMessage());
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared and the connection stays bound, so begin refuses
                // with ERROR_NOT_SET_UP until onServiceConnected runs again on this connection and
                // calls the setup listener once more.
                mService = null;
            }
        };
        // When bindService refuses, the connection is cleared so a later startSetup can retry;
        // code 2 is the service's Service unavailable.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            mMain.post(() -> listener.onIabSetupFinished(new IabResult(2, "Could not bind the billing service")));
        }
    }

    /** Unbinds the service; the helper is not usable afterwards (calls get ERROR_NOT_SET_UP). */
    public void dispose() {
        if (mConnection != null) {
            // With mConnection cleared, a connection callback still pending ignores itself at its
            // first check.
            mContext.unbindService(mConnection);
            mConnection = null;
        }
        mService = null;
        // With no listener left, handleActivityResult returns false for a purchase screen still
        // open.
        mPurchaseListener = null;
    }

    /** Owned purchases (verified ones only) and, when asked, the details of moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // A null result means this call now owns the mark, so only that branch calls flagEndAsync;
        // a refused call leaves another operation's mark alone.
        IabResult result = begin("query inventory");
        final Inventory inv = new Inventory();
        if (result == null) {
            try {
                result = queryPurchases(inv);
                // Details are asked for only after the owned items were read successfully; a null
                // or empty moreSkus still gives a success, with no details.
                if (result.isSuccess() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                    result = querySkuDetails(moreSkus, inv);
                }
            } catch (RemoteException e) {
                result = new IabResult(ERROR_REMOTE, "Remote exception while querying inventory");
            } catch (JSONException e) {
                result = new IabResult(ERROR_BAD_RESPONSE, "Bad JSON in inventory: " + e.getMessage());
            }
            flagEndAsync();
        }
        final IabResult r = result;
        logDebug(r.getMessage());
        // Items already added to inv are dropped when the result is a failure, because the
        // listener then gets null.
        mMain.post(() -> listener.onQueryInventoryFinished(r, r.isSuccess() ? inv : null));
    }

    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String token = null;
        // Each answer may carry a continuation token for the next page. Example: the first call
        // with a null token returns two items and token t, the second call with t returns one item
        // and no token, and inv ends with three purchases.
        do {
            Bundle b = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE, token);
            int code = responseCode(b);
            if (code != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(code, "Could not get owned items");
            }
            ArrayList<String> items = b.getStringArrayList(PURCHASE_ITEM_LIST);
            ArrayList<String> data = b.getStringArrayList(PURCHASE_DATA_LIST);
            ArrayList<String> signatures = b.getStringArrayList(SIGNATURE_LIST);
            // The data and signature lists must match in length because the loop pairs them by
            // index; the item list is only checked for presence.
            if (items == null || data == null || signatures == null || data.size() != signatures.size()) {
                return new IabResult(ERROR_BAD_RESPONSE, "Owned items answer lacks its lists");
            }
            for (int i = 0; i < data.size(); i++) {
                // An owned item that fails verification is logged and skipped, and the result
                // stays OK.
                if (verify(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(mTag, "Owned item left out, its signature does not verify: " + data.get(i));
                }
            }
            token = b.getString(CONTINUATION_TOKEN);
        } while (token != null && token.length() > 0);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read");
    }

    private IabResult querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException {
        Bundle ask = new Bundle();
        // Copied into an ArrayList, the type that Bundle.putStringArrayList takes.
        ask.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle b = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE, ask);
        int code = responseCode(b);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(code, "Could not get product details");
        }
        ArrayList<String> details = b.getStringArrayList(DETAILS_LIST);
        if (details == null) {
            return new IabResult(ERROR_BAD_RESPONSE, "Product details answer lacks " + DETAILS_LIST);
        }
        for (String json : details) {
            // A JSONException here ends the query in queryInventoryAsync as ERROR_BAD_RESPONSE.
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read");
    }

    /**
     * Opens the store's purchase screen for sku with startIntentSenderForResult(requestCode). The
     * activity must hand its results to handleActivityResult, which calls the listener.
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String payload) {
        IabResult result = begin("launch purchase flow");
        if (result == null) {
            try {
                Bundle b = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE, payload);
                int code = responseCode(b);
                PendingIntent buy = code == BILLING_RESPONSE_RESULT_OK ? (PendingIntent) b.getParcelable(BUY_INTENT) : null;
                if (buy != null) {
                    // Stored before the screen opens so handleActivityResult can match the result;
                    // the return below skips flagEndAsync, so the mark stays set until that result
                    // arrives.
                    mPurchaseRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(buy.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // An OK code with no buy intent becomes ERROR_BAD_RESPONSE, so the listener is
                // never handed a failure that reads as success.
                result = new IabResult(code == BILLING_RESPONSE_RESULT_OK ? ERROR_BAD_RESPONSE : code, "Cannot buy " + sku);
            } catch (RemoteException e) {
                result = new IabResult(ERROR_REMOTE, "Remote exception asking to buy " + sku);
            } catch (IntentSender.SendIntentException e) {
                // Cleared so that a later activity result with this request code is not taken as
                // this purchase's result.
                mPurchaseListener = null;
                result = new IabResult(ERROR_SEND_INTENT, "Could not open the purchase screen for " + sku);
            }
            flagEndAsync();
        }
        final IabResult r = result;
        logDebug(r.getMessage());
        mMain.post(() -> listener.onIabPurchaseFinished(r, null));
    }

    /**
     * Takes the purchase screen's result. Returns false (and does nothing) for any other request.
     * RESULT_OK with RESPONSE_CODE 0, purchase data and a signature that verifies is a success;
     * RESULT_CANCELED is ERROR_USER_CANCELLED; anything else is an error.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A result that is not ours returns false and leaves the listener and the mark untouched,
        // so the activity can pass it on elsewhere.
        if (listener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        // The listener and the mark are cleared before any check, so every outcome ends the flow
        // and a second result with the same code returns false.
        mPurchaseListener = null;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // The result code is checked first, so RESULT_CANCELED counts as a user cancel even with
        // null data. Example: RESULT_OK with RESPONSE_CODE 7 gives result code 7, Item already
        // owned.
        int code = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras());
        String json = data == null ? null : data.getStringExtra(PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(DATA_SIGNATURE);
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(ERROR_BAD_RESPONSE, "Purchase screen ended with result " + resultCode);
        } else if (code != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(code, "Purchase failed");
        } else if (json == null || signature == null) {
            result = new IabResult(ERROR_BAD_RESPONSE, "Purchase result lacks its data or signature");
        } else if (!verify(json, signature)) {
            result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature does not verify: " + json);
        } else {
            try {
                purchase = new Purchase(json, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase done");
            } catch (JSONException e) {
                result = new IabResult(ERROR_BAD_RESPONSE, "Bad purchase JSON: " + json);
            }
        }
        final IabResult r = result;
        final Purchase p = purchase;
        logDebug(r.getMessage());
        mMain.post(() -> listener.onIabPurchaseFinished(r, p));
        return true;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult refused = begin("consume");
        final Purchase p = purchase;
        // Only the call that took the mark ends it; a refused call posts the refusal without
        // touching the service.
        final IabResult r = refused != null ? refused : consume(purchase);
        if (refused == null) {
            flagEndAsync();
        }
        mMain.post(() -> listener.onConsumeFinished(p, r));
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        IabResult refused = begin("consume");
        // The copy is what the listener gets, so results matches it index by index. When the call
        // is refused, every entry holds the same refusal, and an empty list gives empty results.
        final List<Purchase> list = new ArrayList<Purchase>(purchases);
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : list) {
            results.add(refused != null ? refused : consume(p));
        }
        if (refused == null) {
            flagEndAsync();
        }
        mMain.post(() -> listener.onConsumeMultiFinished(list, results));
    }

    private IabResult consume(Purchase p) {
        String token = p.getToken();
        // A purchase without a token fails here without a service call.
        if (token == null || token.length() == 0) {
            return new IabResult(ERROR_BAD_RESPONSE, "No purchase token to consume " + p.getSku());
        }
        try {
            int code = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            logDebug("consume " + p.getSku() + ": " + code);
            return new IabResult(code, code == BILLING_RESPONSE_RESULT_OK ? "Consumed " + p.getSku()
                    : "Could not consume " + p.getSku());
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "Remote exception consuming " + p.getSku());
        }
    }

    /** Null when the operation may start (and is now marked running), else the result refusing it. */
    private IabResult begin(String operation) {
        // Checked before the mark, so a call made before setup never takes the mark.
        if (mService == null) {
            return new IabResult(ERROR_NOT_SET_UP, "Billing is not set up, cannot " + operation);
        }
        String running = flagStartAsync(operation);
        return running == null ? null : new IabResult(ERROR_BUSY, "Cannot " + operation + " while " + running + " runs");
    }

    /** Marks operation running; returns null, or the name of the operation already running. */
    private synchronized String flagStartAsync(String operation) {
        // The test and the set happen under one lock, so two threads can never both get null.
        if (mAsyncOperation != null) {
            return mAsyncOperation;
        }
        mAsyncOperation = operation;
        return null;
    }

    public synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** RESPONSE_CODE of an answer: absent means OK; it may come as an Integer or a Long. */
    @SuppressWarnings("deprecation")
    private static int responseCode(Bundle b) {
        if (b == null) {
            return ERROR_BAD_RESPONSE;
        }
        // Bundle.get is deprecated, hence the annotation. Example: a Long 7 gives 7, a String "0"
        // gives ERROR_BAD_RESPONSE, and a null Bundle gives ERROR_BAD_RESPONSE.
        Object o = b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return (o instanceof Integer || o instanceof Long) ? ((Number) o).intValue() : ERROR_BAD_RESPONSE;
    }

    private boolean verify(String json, String signature) {
        // A missing key or signature fails verification without an exception.
        if (mPublicKey == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded on every call; malformed base64 throws IllegalArgumentException,
            // which the catch below turns into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as received, so the string
            // must not be reformatted before it is checked.
            s.update(json.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(mTag, "Signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        // Only debug messages depend on this flag; the warnings for skipped items and failed
        // checks are always logged.
        if (mDebug) {
            Log.d(mTag, message);
        }
    }
}
