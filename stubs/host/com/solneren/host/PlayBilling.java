// Stand-in for Google Play's in-app billing service (protocol version 3), the service that the
// program's IabHelper binds. It answers product details from standins/play_catalog.json, owns
// nothing until a paid purchase is delivered, hands out a buy intent naming the sku and payload,
// and consumes the purchase tokens it knows. install(app) registers it with Robolectric;
// playPurchaseScreen(activity) plays the purchase screen, whose answer comes from the Buyer hook:
// UNPAID (RESULT_CANCELED) unless a test sets a buyer of its own. No purchase is paid here.
package com.solneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public final class PlayBilling {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING = "com.android.vending";
    /** Extras of the buy intent: the sku being bought and the developer payload. */
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PAYLOAD = "payload";

    /** The person at the purchase screen: gives the screen's activity result for sku. */
    public interface Buyer {
        Instrumentation.ActivityResult answer(String sku, String payload);
    }

    /** The default buyer: leaves the screen without paying (RESULT_CANCELED, RESPONSE_CODE 1). */
    public static final Buyer UNPAID = new Buyer() {
        @Override
        public Instrumentation.ActivityResult answer(String sku, String payload) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
    };

    private static Buyer buyer = UNPAID;
    /** purchase token -> { sku, purchase JSON, signature } of the items owned and not consumed */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static final List<List<String>> detailsRequests = new ArrayList<List<String>>();
    private static final List<String> consumed = new ArrayList<String>();
    private static ShadowActivity.IntentSenderRequest lastPlayed;
    private static Map<String, JSONObject> catalog;

    private PlayBilling() {
    }

    /** Makes bindService with the BIND intent (package com.android.vending) connect to the service. */
    @SuppressWarnings("deprecation")
    public static void install(Application app) {
        Intent bind = new Intent(BIND_ACTION).setPackage(VENDING);
        ComponentName name = new ComponentName(VENDING, VENDING + ".billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new Service(app));
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = VENDING;
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
    }

    public static synchronized void setBuyer(Buyer b) {
        buyer = b;
    }

    /**
     * Plays the purchase screen the activity opened last (startIntentSenderForResult): asks the
     * buyer, records a paid purchase it answers (RESULT_OK, RESPONSE_CODE 0, INAPP_PURCHASE_DATA
     * with a purchaseToken) as owned, and delivers the result to the activity's onActivityResult.
     * Returns false when no purchase screen is open that was not played already.
     */
    @SuppressWarnings("deprecation")
    public static boolean playPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Buyer b;
        synchronized (PlayBilling.class) {
            if (request == null || request == lastPlayed) {
                return false;
            }
            lastPlayed = request;
            b = buyer;
        }
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Instrumentation.ActivityResult result = b.answer(buy.getStringExtra(EXTRA_SKU), buy.getStringExtra(EXTRA_PAYLOAD));
        Intent data = result.getResultData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
            own(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), data);
        return true;
    }

    private static synchronized void own(String json, String signature) {
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            String token = o.optString("purchaseToken");
            if (token.length() > 0) {
                owned.put(token, new String[] { o.optString("productId"), json, signature });
            }
        } catch (JSONException e) {
            // not a purchase: nothing is owned
        }
    }

    /** Record: the ITEM_ID_LIST of every getSkuDetails call, in order (more than 20 ids is refused with 5). */
    public static synchronized List<List<String>> detailsRequests() {
        return new ArrayList<List<String>>(detailsRequests);
    }

    /** Record: the purchase tokens consumed, in order. */
    public static synchronized List<String> consumedTokens() {
        return new ArrayList<String>(consumed);
    }

    public static synchronized void reset() {
        buyer = UNPAID;
        owned.clear();
        detailsRequests.clear();
        consumed.clear();
        lastPlayed = null;
    }

    private static synchronized Map<String, JSONObject> catalog() {
        if (catalog == null) {
            Map<String, JSONObject> items = new HashMap<String, JSONObject>();
            try (InputStream in = PlayBilling.class.getClassLoader().getResourceAsStream("standins/play_catalog.json")) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    item.put("type", "inapp");
                    items.put(item.getString("productId"), item);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("standins/play_catalog.json: " + e);
            }
            catalog = items;
        }
        return catalog;
    }

    private static Bundle answer(int responseCode) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        return b;
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    /** The service's binder: codes 0 OK, 3 billing unavailable, 4 item unavailable, 5 developer error, 7 owned, 8 not owned. */
    static final class Service extends IInAppBillingService.Stub {
        private final Application mApp;

        Service(Application app) {
            mApp = app;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            if (!supported(apiVersion, type)) {
                return answer(3);
            }
            List<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null) {
                return answer(5);
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (PlayBilling.class) {
                detailsRequests.add(Collections.unmodifiableList(new ArrayList<String>(ids)));
                if (ids.size() > 20) {
                    return answer(5);
                }
                for (String id : ids) {
                    JSONObject item = catalog().get(id);
                    if (item != null) {
                        details.add(item.toString());
                    }
                }
            }
            Bundle b = answer(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!supported(apiVersion, type)) {
                return answer(3);
            }
            synchronized (PlayBilling.class) {
                if (!catalog().containsKey(sku)) {
                    return answer(4);
                }
                for (String[] item : owned.values()) {
                    if (item[0].equals(sku)) {
                        return answer(7);
                    }
                }
            }
            Intent screen = new Intent(VENDING + ".billing.PURCHASE").setPackage(VENDING)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload);
            Bundle b = answer(0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, screen,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (!supported(apiVersion, type)) {
                return answer(3);
            }
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (PlayBilling.class) {
                for (String[] item : owned.values()) {
                    skus.add(item[0]);
                    data.add(item[1]);
                    signatures.add(item[2]);
                }
            }
            Bundle b = answer(0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            if (apiVersion < 3) {
                return 3;
            }
            synchronized (PlayBilling.class) {
                if (purchaseToken == null || owned.remove(purchaseToken) == null) {
                    return 8;
                }
                consumed.add(purchaseToken);
                return 0;
            }
        }
    }
}
