/*
 * Adapts the Play Store in-app billing helper to the PDBillingApi interface. Product ids are
 * registered in lowercase, sent to the store in batches of up to 18, one batch after another on
 * the UI thread, and the returned details are kept in a map for the price, title and description
 * getters. Purchases also run on the UI thread: a successful one is put at the front of a shared
 * outstanding list, and the caller polls the transaction flags, takes the receipt and signature,
 * then calls transactionIsValidated to consume it. Each Runnable inner class wraps one
 * asynchronous helper call and passes its listener's result on through a small callback interface.
 * initialise must have succeeded before sendProductsQuery does anything, and handleActivityResult
 * must be forwarded for the purchase flow to finish.
 */
package com.solneren.android.stores.playstore;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.solneren.android.core.PDBillingApi;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.stores.playstore.util.IabHelper;
import com.solneren.android.stores.playstore.util.IabResult;
import com.solneren.android.stores.playstore.util.Inventory;
import com.solneren.android.stores.playstore.util.Purchase;
import com.solneren.android.stores.playstore.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PDBillingGoogle implements PDBillingApi {

  /**
   * Receives the inventory of one batch query; the query's IabResult is not passed on, so success
   * has to be judged from the inventory alone.
   */
  private interface IBatchQueryRunnableResult {
    public void callback(Inventory inv);
  }

  /**
   * Runs one inventory query for a single batch of ids and hands the inventory to the callback, so
   * that sendNextBatch can chain the batches.
   */
  private class BatchQueryRunnable implements Runnable {

    private List<String> mBatch;
    private IBatchQueryRunnableResult cbi;
    private IabHelper mHelper;

    public BatchQueryRunnable(List<String> batch, IabHelper helper, IBatchQueryRunnableResult cb) {
      mBatch = batch;
      cbi = cb;
      mHelper = helper;
    }

    @Override
    public void run() {
      // The true flag asks the helper for sku details as well as purchases, limited to the ids in
      // this batch.
      mHelper.queryInventoryAsync(true, mBatch, new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
          cbi.callback(inv);
        }
      });
    }
  }

  private interface IConsumePurchasesRunnableResult {
    public void callback(List<Purchase> purchases, List<IabResult> result);
  }

  /**
   * Consumes a list of purchases in one helper call and forwards the per-purchase results to the
   * callback.
   */
  private class ConsumePurchasesRunnable implements Runnable {

    private List<Purchase> mPurchases;
    private IabHelper mHelper;
    private IConsumePurchasesRunnableResult cbi;

    public ConsumePurchasesRunnable(List<Purchase> purchases, IabHelper helper,
        IConsumePurchasesRunnableResult cb) {
      mPurchases = purchases;
      mHelper = helper;
      cbi = cb;
    }

    @Override
    public void run() {
      mHelper.consumeAsync(mPurchases, new IabHelper.OnConsumeMultiFinishedListener() {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
          cbi.callback(purchases, results);
        }
      });
    }
  }

  private interface IPurchaseSkuRunnableResult {
    public void callback(IabResult result, Purchase info);
  }

  /**
   * Starts the purchase flow for one product id and forwards the outcome to the callback.
   */
  private class PurchaseSkuRunnable implements Runnable {

    private String mId;
    private IabHelper mHelper;
    private IPurchaseSkuRunnableResult cbi;

    public PurchaseSkuRunnable(String id, IabHelper helper, IPurchaseSkuRunnableResult cb) {
      mId = id;
      mHelper = helper;
      cbi = cb;
    }

    @Override
    public void run() {
      String id;
      // in debugging payment is always sent to test products
      if (mDebugging)
        id = "android.test.purchased";
      else
        id = mId;
      // The developer payload is the upper-cased id that is actually sent, so "coins_100" gives
      // "COINS_100".
      String payload = id.toUpperCase();
      // 1001 is the request code for the purchase activity, and its result comes back through
      // handleActivityResult.
      mHelper.launchPurchaseFlow(mActivity, id, 1001, new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
          cbi.callback(result, info);
        }

      }, payload);

    }
  }

  // playstore specific interface object
  private IabHelper mHelper;
  // main activity
  private PDMainActivity mActivity;
  // current local aswell as store currency code
  private String mCurrencyCode;
  // debugging flag for non-published builds
  private boolean mDebugging;
  // success flag
  private boolean mInitialised = false;
  // success flag
  private boolean mInventoryReady = false;
  // json query results
  private Map<String, SkuDetails> mRegister = new HashMap<String, SkuDetails>();
  // maximum number of ids to query in any one query of google
  private int mQueryBatchSize = 18;
  /**
   * Batches still waiting to be sent; it stays null until the first sendProductsQuery.
   */
  private ArrayList<List<String>> mQueriesQueue;
  // transaction objects
  private String mCurrentTransaction;
  /**
   * The purchase last handed out by getReceipt, held until transactionIsValidated consumes it.
   */
  private Purchase mReceipt;
  // transaction error message
  private String mTransactionError;
  private Handler mHandler = new Handler();
  // outstanding purchases l8ching
  private List<Purchase> mOutstandingPurchases = new ArrayList<Purchase>();

  public PDBillingGoogle(PDMainActivity activity, boolean debugging) {

    mActivity = activity;
    mDebugging = debugging;

    // build jni public key aswell
    String key = "" + mActivity.getNativeMethods().getIabPublicKey();
    mHelper = new IabHelper(activity, key);
    mHelper.enableDebugLogging(mDebugging);

    // The currency code is read only once, when the object is built.
    mCurrencyCode = mActivity.getNativeMethods().JAVA_GetCurrencyCode();
  }

  @Override
  public void initialise() {

    // If setup fails the flag stays false, so a later call to initialise starts setup again.
    if (mInitialised == false) {
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

        public void onIabSetupFinished(IabResult result) {

          if (!result.isSuccess()) {
            Log.e("PDBillingGoogle", result.getMessage());
          } else {
            mInitialised = true;
          }
        }
      });
    }
  }

  @Override
  public boolean isInitialised() {
    return mInitialised;
  }

  /**
   * The value stays null until a query fills it in, and ids that differ only in case, such as
   * "Gold_Pack" and "gold_pack", share one entry.
   */
  @Override
  public void registerProductId(String id) {
    // ids stored as lowercase strings
    mRegister.put(id.toLowerCase(Locale.ENGLISH), null);
  }

  @Override
  public void sendProductsQuery() {

    if (isInitialised() == false) {
      Log.e("PDBillingGoogle", "attempt to query product info from store before initialisation complete");
      return;
    }

    // Clears the helper's in-progress marker so that a new asynchronous query can start.
    mHelper.flagEndAsync();

    // build a list of the registered ids, converting as we go
    ArrayList<String> queryKeys = new ArrayList<String>();

    Iterator<Map.Entry<String, SkuDetails>> entries = mRegister.entrySet().iterator();
    while (entries.hasNext()) {
      queryKeys.add(entries.next().getKey());
    }

    // break the ids into batches that we will query against the server
    mQueriesQueue = new ArrayList<List<String>>();
    List<String> batch = new ArrayList<String>();
    ListIterator<String> lit = queryKeys.listIterator();
    // A batch is closed when it reaches the batch size, so 40 ids give batches of 18, 18 and 4.
    while (lit.hasNext()) {
      batch.add(lit.next());
      // once the query is up to max length put it in the queue of queries and start
      // a new one
      if (batch.size() >= mQueryBatchSize) {
        mQueriesQueue.add(batch);
        batch = new ArrayList<String>();
      }
    }
    // queue the remaining partial batch
    if (!batch.isEmpty())
      mQueriesQueue.add(batch);
    // send the first query in this batch
    sendNextBatch();
  }

  /**
   * Takes the first batch off the queue and runs its query on the UI thread; the callback calls
   * this method again, so only one batch is in flight at a time.
   */
  private void sendNextBatch() {

    // have we done them all
    if (mQueriesQueue.size() < 1) {
      // With no registered ids the queue is empty at once and the inventory is marked ready
      // without any query.
      mInventoryReady = true;
      return;
    }

    List<String> batch = mQueriesQueue.remove(0);
    BatchQueryRunnable runnable = new BatchQueryRunnable(batch, mHelper, new IBatchQueryRunnableResult() {

      @Override
      public void callback(Inventory inv) {

        // A null inventory drops this batch and moves on, so its ids keep their null details.
        if (inv == null) {
          Log.e("PDBillingGoogle",
              "A store query returned a null inventory, this could be because this is a debug build and not signed correctly");
          sendNextBatch();
          return;
        }

        // extract the query response and store in the register.
        Iterator<String> sit = inv.getSkuKeys().iterator();
        while (sit.hasNext()) {
          String sku = sit.next();

          // Replaces the null placeholder with the store's details for each sku that came back.
          mRegister.put(sku, inv.getSkuDetails(sku));
        }

        // send the next query if there is another one in the queue, otherwise set
        // flag
        if (mQueriesQueue.size() > 0)
          sendNextBatch();
        else {
          // search for any purchases that have not been consumed
          sit = inv.getPurchaseKeys().iterator();
          while (sit.hasNext()) {
            String purchase = sit.next();
            Purchase info = inv.getPurchase(purchase);
            if (info != null)
              mOutstandingPurchases.add(info);
          }
          // consume all outstanding transactions when debugging
          if ((mOutstandingPurchases.size() > 0) && (mDebugging == true))
            consumeOutstandingPurchases();
          mInventoryReady = true;
        }
      }
    });

    mActivity.runOnUiThread(runnable);
  }

  /**
   * Passes the shared outstanding list to the helper and, once the helper reports back, clears it
   * whatever the individual results were.
   */
  private void consumeOutstandingPurchases() {

    ConsumePurchasesRunnable runnable = new ConsumePurchasesRunnable(mOutstandingPurchases, mHelper,
        new IConsumePurchasesRunnableResult() {

          @Override
          public void callback(List<Purchase> purchases, List<IabResult> result) {
            // purchases consumed ok
            ListIterator<Purchase> lit = purchases.listIterator();
            while (lit.hasNext()) {
              Purchase pur = lit.next();
              Log.d("PDGoogleBilling", "Consumed on retreival of inventory : " + pur.getSku());
            }
            // Removing the list from itself empties it.
            mOutstandingPurchases.removeAll(mOutstandingPurchases);
            // clear the current transaction in-case it got stuck during purchase
            // processing
            mCurrentTransaction = null;
          }
        });
    mActivity.runOnUiThread(runnable);
  }

  /**
   * Readiness is judged from the queue: false before any query, and true once every batch has been
   * taken off the queue.
   */
  @Override
  public boolean isInventoryReady() {
    if (mQueriesQueue != null)
      return (mQueriesQueue.size() == 0);
    else
      return false;
  }

  /**
   * Lowercases the id to match the register, and gives null for ids that are unregistered or have
   * no details yet.
   */
  private SkuDetails getProductInfo(String id) {

    String s = id.toLowerCase(Locale.ENGLISH); // get id in store form

    return mRegister.get(s);
  }

  @Override
  public String getProductPrice(String sku) {
    // Gives an empty price string when no details are known for the sku.
    SkuDetails d = getProductInfo(sku);
    if (d != null)
      return d.getPrice();
    else
      return "";
  }

  @Override
  public String getProductTitle(String sku) {
    SkuDetails d = getProductInfo(sku);
    if (d != null)
      return d.getTitle();
    else
      return "";
  }

  @Override
  public String getProductDescription(String sku) {
    SkuDetails d = getProductInfo(sku);
    if (d != null)
      return d.getDescription();
    else
      return "";
  }

  @Override
  public void makePurchase(String id) {

    // Lowercased to match the form used by registerProductId.
    String s = id.toLowerCase(Locale.ENGLISH);

    // the results
    mReceipt = null;
    // transaction error message
    mTransactionError = null;

    // the current transaction id
    mCurrentTransaction = null;

    // Receipt, error and transaction id are reset before the flow starts, so the status methods
    // only reflect this purchase.
    PurchaseSkuRunnable runnable = new PurchaseSkuRunnable(s, mHelper, new IPurchaseSkuRunnableResult() {

      @Override
      public void callback(IabResult result, Purchase info) {
        if (result.isSuccess() && info != null) {
          // Putting the purchase at index 0 makes getReceipt hand out the newest purchase first.
          mOutstandingPurchases.add(0, info);
          mCurrentTransaction = null;
          // if testing just validate the sku right away so user can cleanly continue
          if (info.getSku().equals("android.test.purchased")) {
            String rcpt = getReceipt();
            try {
              JSONObject obj = new JSONObject(rcpt);
              String prdid = obj.getString("productId");
              validateTransaction(prdid);
            } catch (JSONException e) {
              Log.e("IAB", e.getMessage());
            }
          }
        } else {
          Log.e("PDGoogleBilling", "Transaction failed : " + result.getMessage());
          // A recorded error makes isTransactionComplete false and isTransactionCancelled true.
          mTransactionError = result.getMessage();
        }
      }

    });
    mActivity.runOnUiThread(runnable);
  }

  private void validateTransaction(String id) {
    // test products are all considered ok
  }

  /**
   * Hands out only one receipt at a time: while one is held, or when the list is empty, it returns
   * null.
   */
  @Override
  public String getReceipt() {
    String receipt = null;
    if (mOutstandingPurchases.size() >= 1 && mReceipt == null) {
      mReceipt = mOutstandingPurchases.remove(0);
      receipt = mReceipt.getOriginalJson();
    }
    return receipt;
  }

  @Override
  public String getSignature() {
    // Null when no receipt is held.
    return (mReceipt != null) ? mReceipt.getSignature() : null;
  }

  @Override
  public boolean isTransactionComplete() {
    // Complete means that no transaction id is set and no error has been recorded.
    boolean transactionComplete = true;
    if (mCurrentTransaction != null)
      transactionComplete = false;
    if (mTransactionError != null)
      transactionComplete = false;
    return transactionComplete;
  }

  @Override
  public boolean isTransactionCancelled() {
    return (mTransactionError != null);
  }

  /**
   * A receipt must be held from getReceipt first; the id has to match its sku exactly, case
   * included.
   */
  @Override
  public void transactionIsValidated(String id) {

    // get the valid transaction

    if (mReceipt.getSku().equals(id) == true) {
      mHelper.consumeAsync(mReceipt, new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchased, IabResult result) {
          if (result.isSuccess()) {
            Log.d("PDGoogleBilling", "consumed" + purchased.getOrderId());
            thirdParty(purchased);
          } else {
            Log.e("PDGoogleBilling", "failed to consumed" + purchased.getOrderId());
          }
        }

      });
      // The held receipt is released as soon as the consume starts, without waiting for the
      // result, so getReceipt can hand out the next purchase.
      mReceipt = null;
    } else {
      Log.e(
          "PDGoogleBilling",
          "a validated sku was returned that does not match the stored value " + id + " vs. "
              + mReceipt.getSku());
    }
  }

  private void thirdParty(Purchase purchased) {
  }

  /**
   * After this the helper is gone, so handleActivityResult and the query and purchase methods must
   * not be called again.
   */
  @Override
  public void onDestroy() {
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return mHelper.handleActivityResult(requestCode, resultCode, data);
  }
}
