/*
 * Adapts an in-app billing helper to the PDBillingApi interface. It starts the helper's setup and
 * keeps a map from lowercased product IDs to their store details, filled by querying the store in
 * batches that run one after another on the UI thread. A purchase launched by makePurchase is put
 * at the front of a list of outstanding purchases. getReceipt then takes the front entry as the
 * current receipt, and transactionIsValidated consumes it when its SKU matches the given ID and
 * reports its price. Callers poll isTransactionComplete and isTransactionCancelled, which read the
 * current-transaction and error fields.
 */
package com.solneren.android.stores.playstore;

import android.content.Intent;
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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GShellIAB implements PDBillingApi {
	private static String TAG = "GShellIAB";
	
	/**
	 * Set when a products query is requested before setup has finished, so that a successful setup
	 * runs the query then; being static, it is shared by every instance.
	 */
	private static Boolean Call_sendProductsQuery_OnInitialise = false;
	
	/**
	 * Purchase handed out by getReceipt, read by getSignature and consumed by
	 * transactionIsValidated.
	 */
	private Purchase mReceipt;
	private PDMainActivity mActivity;
	private IabHelper mHelper;
	private boolean mInitialised = false;
	/**
	 * Keys are lowercased product IDs; a null value means registered but no store details received
	 * yet, which the getters report as "error".
	 */
	private Map<String, SkuDetails> mRegister = new HashMap<String, SkuDetails>();
	/**
	 * Batches of at most 18 IDs still waiting to be queried; an empty queue is what
	 * isInventoryReady reports as ready.
	 */
	private List<List<String>> mQueryQueue = new ArrayList<List<String>>();
	/**
	 * Lowercased ID of the purchase in flight; null when none is pending or after success.
	 */
	private String mCurrentTransaction;
	/**
	 * Store message of a failed purchase; while non-null the transaction counts as cancelled and
	 * not complete.
	 */
	private String mTransactionError;
	private String mPendingTransactionId;
	private String mCurrencyCode;
	private List<Purchase> mOutstandingPurchases = new ArrayList<Purchase>();
	
	

	public GShellIAB(PDMainActivity activity) {
		mActivity = activity;
		// Concatenating with "" turns a null key into the text "null" instead of passing null to
		// the helper.
		String iabPublicKey = "" + activity.getNativeMethods().getIabPublicKey();
		mHelper = new IabHelper(activity, iabPublicKey);
		// Setup is asynchronous, so isInitialised stays false until the setup listener reports
		// success.
		initialise();
	}
	
	@Override
	public void initialise() {
		if (mInitialised == false) {
		    mHelper.enableDebugLogging(PDMainActivity.DEBUG, TAG);

		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        @Override
		        public void onIabSetupFinished(IabResult result) {
		            // On failure only a log is written; mInitialised stays false, so later queries
		            // are only deferred and consumeOutstandingPurchases does nothing.
		            if (!result.isSuccess()) {
		            	Log.e(TAG, result.getMessage());
		            } else {
		            	mInitialised = true;
		            	if (Call_sendProductsQuery_OnInitialise){
		            		sendProductsQuery();
		            	}
		            }
		        }
		    });
		    // Read right after starting setup, without waiting for the listener.
		    mCurrencyCode = mActivity.getNativeMethods().JAVA_GetCurrencyCode();
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean isInitialised() {
		return mInitialised;
	}

	public IabHelper helper() {
		return mHelper;
	}
	

	/**
	 * Disposes the helper once; a second call does nothing because the field is then null.
	 */
	public void ensureDestroyed() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}


	@Override
	public boolean isInventoryReady() {
		// Also true before any query has been sent, since the queue starts empty.
		return mQueryQueue.size() == 0;
	}

	@Override
	public void registerProductId(String id) {
		
		Log.d("PRODUCT",id);
		
		// Lowercased so lookups in any case match; registering an ID again keeps one entry but
		// resets its details to null.
		id = id.toLowerCase(Locale.ENGLISH);
		mRegister.put(id, null);
	}

	public SkuDetails getProductInfo(String id) {
		id = id.toLowerCase(Locale.ENGLISH);
		return mRegister.get(id);
	}

	@Override
	public String getProductPrice(String sku) {
		sku = sku.toLowerCase(Locale.ENGLISH);
		SkuDetails info = mRegister.get(sku);
		// "error" is returned both for unknown IDs and for registered ones whose details never
		// arrived.
		return info != null ? info.getPrice() : "error";
	}

	@Override
	public String getProductTitle(String sku) {
		sku = sku.toLowerCase(Locale.ENGLISH);
		SkuDetails info = mRegister.get(sku);
		return info != null ? info.getTitle() : "error";
	}

	@Override
	public String getProductDescription(String sku) {
		sku = sku.toLowerCase(Locale.ENGLISH);
		SkuDetails info = mRegister.get(sku);
		return info != null ? info.getDescription() : "error";
	}
	
	@Override
	public void sendProductsQuery() {
		if (mInitialised == false) {
			Log.d(TAG, "mInitialised not initialised yet");
			Call_sendProductsQuery_OnInitialise = true;
			return;
		}
		// Clears the helper's async-operation marker before a fresh run of batch queries starts.
		if (mHelper != null) mHelper.flagEndAsync();
		

		// Copies the registered IDs into a list, skipping a null key and any repeat.
		ArrayList<String> queryKeys = new ArrayList<String>();
		for(String key : mRegister.keySet()){
			if (queryKeys != null && key != null && !queryKeys.contains(key)) { 
				queryKeys.add(key); 
			}
			else {
				if(queryKeys == null)
					Log.e("IAB", "queryKeys null");
				else if (key == null)
					Log.e("IAB", "key null");
				else
					Log.e("IAB", queryKeys.contains(key) ? "present" : "not present");
			}
		}
		// Replacing the queue drops any batches left from an earlier run.
		mQueryQueue = new ArrayList<List<String>>();
		
		// Split the SKUs into batches of 18 for the store queries
		List<String> batch = new ArrayList<String>();
		// Example: 40 IDs give batches of 18, 18 and 4, queued in that order.
		ListIterator<String> li = queryKeys.listIterator();
		while ( li.hasNext() ) {
			batch.add(li.next());
			if ( batch.size() >= 18 ){
				mQueryQueue.add(batch);
				batch = new ArrayList<String>();			   
			}
		}
		if (batch.size() > 0) {
			mQueryQueue.add(batch);
		}
		
		// Only the first batch is started here; each batch's callback starts the next one.
		sendNextBatch();
	}
	
	private static interface IBatchQueryRunnableResult {
		public void callback(Inventory inventory);
	}
	/**
	 * Carries one batch to the UI thread and starts the helper's async inventory query there.
	 */
	private class BatchQueryRunnable implements Runnable {
		private List<String> mBatch;
		private IBatchQueryRunnableResult cbi;
		private IabHelper mHelper;
		
		public BatchQueryRunnable(List<String> batch, IabHelper helper, IBatchQueryRunnableResult cbi) {
			mBatch = batch;
			this.cbi = cbi;
			mHelper = helper;
		}
		
		@Override
		public void run() {
			mHelper.queryInventoryAsync(true, mBatch, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					cbi.callback(inv);
				}
			});
		}
		
	}
	
	/**
	 * Removes the head batch and starts it; does nothing when the queue is empty.
	 */
	public void sendNextBatch() {
		if (mQueryQueue.size() >= 1) {
			List<String> batch = mQueryQueue.remove(0);
			// add to activity runQueue
			mActivity.runOnUiThread(new BatchQueryRunnable(batch, mHelper, new IBatchQueryRunnableResult() {
				@Override
				public void callback(Inventory inv) {
					// A null inventory moves on to the next batch, so that batch's IDs keep null
					// details.
					if(inv == null) {
						sendNextBatch();
						Log.e(TAG, "A store query returned a null inventory, this could be because this is a debug build and not signed correctly");
						return;
					}
					// Walks every registered key, not just this batch's, updating only the ones
					// this inventory has details for.
					Iterator<String> iterator = mRegister.keySet().iterator();
					while (iterator.hasNext()){
						String key = iterator.next();
						SkuDetails deets = inv.getSkuDetails(key);
						if (deets != null)
						mRegister.put(key, deets);
					}
					if (mQueryQueue.size() > 0) {
						sendNextBatch();
					} else {
						// Owned purchases are collected only once the queue is empty, from the
						// final batch's inventory; indexOf skips purchases already listed.
						Set<String> purchaseKeys = inv.getPurchaseKeys();
						iterator = purchaseKeys.iterator();
						while (iterator.hasNext()){
							String key = iterator.next();
							Purchase info = inv.getPurchase(key);
							if (info != null && mOutstandingPurchases.indexOf(info) == -1) {
								mOutstandingPurchases.add(info);
							}
						}
						
						// In debug builds, registered IDs still without details are listed in a
						// message box.
						if(PDMainActivity.DEBUG)
						{
						int countOfMissingSkus = 0;
						String listOfMissingSkus = "";
							for(String key : mRegister.keySet()){
								if (mRegister.get(key) == null) {
									Log.d(TAG, "SKU Missing2 " + key);
									listOfMissingSkus += ", " + key;
									countOfMissingSkus++;
								}
							}
							if(countOfMissingSkus>0)
								mActivity.getNativeMethods().JAVA_MessageBox("Missing "+countOfMissingSkus+" Skus", listOfMissingSkus, "OK", null);
						
							
						}
					}
				}
			}));
		}
	}
	
	private static interface IConsumePurchasesRunnableResult {
		public void callback(List<Purchase> purchases, List<IabResult> results);
	}
	/**
	 * Carries a list of purchases to the UI thread and consumes them together through the helper.
	 */
	private class ConsumePurchasesRunnable implements Runnable {
		private List<Purchase> mPurchases;
		private IConsumePurchasesRunnableResult cbi;
		private IabHelper mHelper;

		public ConsumePurchasesRunnable(List<Purchase> purchases, IabHelper helper, IConsumePurchasesRunnableResult cbi) {
			mPurchases = purchases;
			mHelper = helper;
			this.cbi = cbi;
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

	/**
	 * Does nothing before setup has succeeded; when the consume finishes, the list and both
	 * transaction fields are cleared whatever the per-purchase results were.
	 */
	public void consumeOutstandingPurchases(){
		if (mInitialised) {
			mActivity.runOnUiThread( new ConsumePurchasesRunnable(mOutstandingPurchases, mHelper, new IConsumePurchasesRunnableResult(){
				@Override
				public void callback(List<Purchase> purchases, List<IabResult> results) {
					for (Purchase info : purchases) {
						Log.d(TAG, "purchased and consumed " + info.getSku());
					}
					// Empties the whole list, including any purchase added while the consume was
					// running.
					mOutstandingPurchases.removeAll(mOutstandingPurchases);
					mCurrentTransaction = null;
					mTransactionError = null;
				}
			}));
		}
	}

	
	@Override
	public void makePurchase(String id) {
		
		// Lowercased to match the register keys.
		id = id.toLowerCase(Locale.ENGLISH);
		// Clearing the receipt and error while setting the ID makes isTransactionComplete false
		// until the purchase callback sets one of them.
		mReceipt = null;
		mTransactionError = null;
		mCurrentTransaction = id;
		
		if(PDMainActivity.DEBUG){
		}

		
		mActivity.runOnUiThread(new PurchaseSkuRunnable( mCurrentTransaction, mHelper, new IPurchaseSkuRunnableResult(){
			@Override
			public void callback(IabResult result, Purchase info) {
				if (result.isSuccess() && info != null) {
					// Inserted at index 0 so the next getReceipt call hands this purchase out
					// first.
					mOutstandingPurchases.add(0, info);
					mCurrentTransaction = null;
					
					// For the static test SKU, the receipt is taken, its productId is read from
					// the JSON and validation runs at once, with no outside check.
					if ( info.getSku().equals("android.test.purchased")) {
						String rcpt = getReceipt();
						try {
							JSONObject o = new JSONObject(rcpt);
							String prodid = o.getString("productId");
							mPendingTransactionId = prodid;
							validatePendingTestTransaction();
						} catch (JSONException e) {
							Log.e("IAB", e.getMessage());
						}
					}
					
				} else {
					// mCurrentTransaction stays set here, so isTransactionComplete stays false and
					// isTransactionCancelled turns true.
					mTransactionError = result.getMessage();
					Log.d(TAG, "Purchase error: " + mTransactionError);
				}
			}
		}));
	}
	public boolean hasPendingTestTransaction(){
		return mPendingTransactionId != null;
	}
	/**
	 * The pending ID is cleared before validating, so a repeated call does nothing.
	 */
	public void validatePendingTestTransaction(){
		if (mPendingTransactionId != null) {
			String pendingTransactionId = mPendingTransactionId;
			mPendingTransactionId = null;
			transactionIsValidated(pendingTransactionId);
		}
	}
	
	@Override
	public boolean isTransactionComplete() {
		// Complete means neither a purchase in flight nor an error, which is also the state before
		// any purchase.
		boolean mIsTransactionComplete = (mCurrentTransaction == null && mTransactionError == null);
		return mIsTransactionComplete;
	}

	@Override
	public boolean isTransactionCancelled() {
		
		boolean cancelledTransaction = false;
		if(mTransactionError != null)
		{
			Log.d(TAG, "isTransactionCancelled " + mTransactionError);
			cancelledTransaction = true;
		}
		return cancelledTransaction;
	}

	@Override
	public String getReceipt() {
		
		if (mReceipt != null) {
			mReceipt = null;
		}
		String r = null;
		// Takes the front outstanding purchase as the current receipt and returns its original
		// JSON, or null when the list is empty; each call moves on to the next purchase.
		if (mOutstandingPurchases.size() > 0 && mReceipt == null) {
			mReceipt = mOutstandingPurchases.remove(0);
			Log.d("IAB", "Collecting receipt : " + mReceipt.toString());
			r = mReceipt.getOriginalJson();

		} else if (mReceipt != null) {
			Log.d("IAB", "Already waiting to validate receipt : " + mReceipt.toString());
			r = mReceipt.getOriginalJson();
		}
		
		return r;
	}

	@Override
	public String getSignature() {
		String r = null;
		if (mReceipt != null) {
			r = mReceipt.getSignature();
		}
		return r;
	}

	@Override
	public void transactionIsValidated(String id) {
		// Validation needs a receipt taken by getReceipt first.
		if (mReceipt == null) {
			Log.e("IAB", "No receipt available at validation of " + id);
			return;
		}
		
		if(PDMainActivity.DEBUG)
		{
		}
		Log.d(TAG, "transactionIsValidated for sku=" + mReceipt.getSku() +" and id="+ id);
		 // Compared ignoring case, since IDs here are lowercased while the store SKU keeps its own
		 // case.
		 if (mReceipt.getSku().equalsIgnoreCase(id)) {
        // Mark product as consumed
        mHelper.consumeAsync(mReceipt, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchased, IabResult result) {
                // The listener receives the consumed purchase as an argument, so clearing mReceipt
                // does not affect what it reports.
                mReceipt = null;
                if (result.isSuccess()) {
                    Log.d("IAB", "consumed " + purchased.getOrderId());
                    // Price reporting happens only after a successful consume.
                    thirdParty(purchased);
                } else {
                    Log.e("IAB", "failed to consumed" + purchased.getOrderId());
                }
			}
		});
        mReceipt = null;
    } else {
        Log.e("IAB", "unmatched receipt sku found during validation : " + id + " vs. " + mReceipt);
    }
	}

	private void thirdParty(Purchase info) {
		try {
			if (info == null)
				throw new Error("The purchase info is null!");
			String s = info.getSku();
			SkuDetails deets;
			String TestSku;
			// The test SKU is looked up under the product ID the native side names for test
			// purchases.
			if ( s.equals("android.test.purchased")){
				TestSku = mActivity.getNativeMethods().getIabTestPurchased();
				Log.d(TAG, "TestSku="+TestSku);
				deets = mRegister.get(TestSku);
			}
			else 
				deets = mRegister.get(s);
			if (deets != null) {
				getNumericPriceDouble(deets);
				Float fprice = getNumericPriceFloat(deets);
				// Reports the purchase with the player's ID, the SKU and the float price; nothing
				// is reported when the SKU has no details.
				mActivity.getNanigans().trackPurchase(mActivity.getIdentity().pId(), "purchase", info.getSku(), fprice);

				Log.d("IAB", "Third parties notified of purchase");
			}
		} catch (Error e) {
			Log.e("IAB", e.getMessage());
		}
	}
	
	/**
	 * Reads price_amount_micros and inserts a decimal point six digits from the end, e.g.
	 * "1990000" becomes "1.990000", parsed as 1.99; -1 when there are no details.
	 */
	private Double getNumericPriceDouble(SkuDetails deets) {
		JSONObject o = null;
		if(deets!=null)
			o = deets.toJSON();
		String priceMicros = null;
		if (o != null)
			priceMicros = o.optString("price_amount_micros");
		Double revenue;
		if (priceMicros != null) {
			String revenueUnits = new StringBuilder(priceMicros).insert(priceMicros.length() - 6, ".").toString();
			revenue = Double.parseDouble(revenueUnits);
		} else 
			revenue = -1.0;
		return revenue;
	}
	
	/**
	 * Same micros conversion as the Double version, returned as a Float.
	 */
	private Float getNumericPriceFloat(SkuDetails deets) {
		JSONObject o = null;
		if(deets!=null)
			o = deets.toJSON();
		String priceMicros = null;
		if (o != null)
			priceMicros = o.optString("price_amount_micros");
		Float revenue;
		if (priceMicros != null) {
			String revenueUnits = new StringBuilder(priceMicros).insert(priceMicros.length() - 6, ".").toString();
			revenue = Float.parseFloat(revenueUnits);
		} else 
			revenue = Float.parseFloat("-1");
		return revenue;
	}
	
	
	private static interface IPurchaseSkuRunnableResult {
		public void callback(IabResult result, Purchase info);
	}
	/**
	 * Starts the purchase flow on the UI thread with request code 1001, passing the uppercased ID
	 * as the developer payload.
	 */
	private class PurchaseSkuRunnable implements Runnable {
		private String mId;
		private IabHelper mHelper;
		private IPurchaseSkuRunnableResult cbi;
		
		public PurchaseSkuRunnable(String id, IabHelper helper, IPurchaseSkuRunnableResult cbi) {
			mId = id;
			mHelper = helper;
			this.cbi = cbi;
		}

		@Override
		public void run() {
			String id = mId;
			if(PDMainActivity.DEBUG){
			}
			
			String payload = id.toUpperCase();
			mHelper.launchPurchaseFlow(mActivity, id, 1001, new IabHelper.OnIabPurchaseFinishedListener(){
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					cbi.callback(result, info);
				}
			}, payload);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the activity result to the helper so it can finish a purchase flow; always
		// returns false to the caller.
		mHelper.handleActivityResult(requestCode, resultCode, data);
		return false;
	}

	
}
