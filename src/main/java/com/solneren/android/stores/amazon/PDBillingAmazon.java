/*
 * Adapts the PDBillingApi interface to the Amazon in-app purchasing service, whose responses
 * arrive asynchronously through the listener registered in the constructor. initialise requests
 * user data, and setAmazonUserId later marks the object ready. Product ids are batched by
 * registerProductId and sendProductsQuery, and enabled product details are held in mSkus for the
 * price, title and description lookups. makePurchase clears the transaction state. handleReceipt
 * fills the JSON packet that getReceipt returns, and polling isTransactionComplete reports
 * fulfillment and clears the receipt.
 */
package com.solneren.android.stores.amazon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.solneren.android.core.PDBillingApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PDBillingAmazon implements PDBillingApi {

	private Context mContext;
	private String mMarket;
	private String mUserId;
	/**
	 * Maps each sku to its product details. It becomes null after disableAllPurchases, which
	 * isInventoryReady reports as not ready.
	 */
	private Map<String, Product> mSkus = new HashMap<String, Product>();
	private JSONObject mPacket;
	private Receipt mReceipt;
	private PurchasingListener mPurchasingListener;
	/**
	 * Holds product ids waiting to be queried. It is null before the first registerProductId call
	 * and again after sendProductsQuery.
	 */
	private Set<String> mRegister;
	private boolean mTransactionCancelled = false;
	private boolean mInitialised = false;
	private int mQueryBatchSize = 20;


	public PDBillingAmazon(Context context) {
		mContext = context;
		mPurchasingListener = new PDPurchasingListener(this);
		// Registered at construction so that responses to every later PurchasingService request
		// have a listener to reach.
		PurchasingService.registerListener(mContext, mPurchasingListener);
		Log.d("PDBillingAmazon", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);

	}

	@Override
	public void onDestroy() {
	}

    @Override
	public void initialise() {
		// The reply is asynchronous, so isInitialised stays false until setAmazonUserId is called.
		PurchasingService.getUserData();
	}

	@Override
	public boolean isInitialised() {
		return mInitialised;
	}

	public void setAmazonUserId(String userId, String marketId) {
		mUserId = userId;
		mMarket = marketId;
		mInitialised = true;
	}

	/**
	 * Moves entries rather than copying them: the caller's map is empty afterwards, and a sku
	 * already present has its product replaced.
	 */
	public void enablePurchaseForSkus(Map<String, Product> products) {
		Iterator<Map.Entry<String, Product>> it = products.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Product> skuProduct = it.next();
			mSkus.put(skuProduct.getKey(), skuProduct.getValue());
			it.remove();
		}
	}

	/**
	 * Also consumes its argument, leaving the caller's set empty.
	 */
	public void disablePurchaseForSkus(Set<String> skus) {
		Iterator<String> it = skus.iterator();
		while (it.hasNext()) {
			String sku = it.next();
			mSkus.remove(sku);
			it.remove();
		}
	}

	public void disableAllPurchases() {
		mSkus = null;
	}

	public void handleReceipt(Receipt receipt, UserData userData) {

		Log.d("PDBillingAmazon", "received receipt for " + userData.getUserId() + " : " + receipt.toString());

		try {
			// Converts epoch milliseconds to whole seconds, for example 1700 ms becomes 1.
			long purchaseDate = receipt.getPurchaseDate().getTime() / 1000;
			mPacket = new JSONObject();
			mPacket.put("productType", receipt.getProductType().toString());
			mPacket.put("receiptId", receipt.getReceiptId());
			mPacket.put("sku", receipt.getSku());
			mPacket.put("purchaseDate", purchaseDate);

			mPacket.put("userId", userData.getUserId());
			mPacket.put("marketplace", userData.getMarketplace());

		} catch (Exception ex) {
			Log.e("PDBillingAmazon", ex.getMessage());
			// Any failure while building the packet is reported to the caller as a cancelled
			// transaction.
			mTransactionCancelled = true;
		}
		Log.d("PDBillingAmazon", "receipt received : " + mPacket.toString());
		mReceipt = receipt;

	}

	public void purchaseFailed(Receipt receipt) {
		mTransactionCancelled = true;
	}

	@Override
	public void registerProductId(String productId) {
		// With a batch size of 20, the 21st call sends a copy of the first 20 ids and starts a new
		// set holding only the 21st. The very first call only creates the set.
		if (mRegister == null) {
			mRegister = new HashSet<String>();
		} else {
			// flush a full batch before starting the next one
			if (mRegister.size() >= mQueryBatchSize) {
				PurchasingService.getProductData(new HashSet<String>(mRegister));
				mRegister = new HashSet<String>();
			}
		}
		mRegister.add(productId);
	}

	@Override
	public void sendProductsQuery() {
		if (mRegister != null && mRegister.size() > 0) {
			// Sends the partial last batch. Dropping the reference means the next
			// registerProductId call starts a fresh set.
			PurchasingService.getProductData(mRegister);
			mRegister = null;
		}
	}

	@Override
	public boolean isInventoryReady() {
		return mSkus != null;
	}

	@Override
	public String getProductPrice(String sku) {
		Product product = mSkus.get(sku);
		return (product != null) ? product.getPrice() : null;
	}

	@Override
	public String getProductTitle(String productId) {
		Product product = mSkus.get(productId);
		return (product != null) ? product.getTitle() : null;
	}

	@Override
	public String getProductDescription(String productId) {
		Product product = mSkus.get(productId);
		return (product != null) ? product.getDescription() : null;
	}

	@Override
	public void makePurchase(String productId) {
		// Clears the previous purchase's results so that polling cannot report them for this one.
		mTransactionCancelled = false;
		mReceipt = null;
		mPacket = null;
		PurchasingService.purchase(productId);
	}

	@Override
	public String getReceipt() {
		return (mPacket != null) ? mPacket.toString() : null;
	}
	
	@Override
	public String getSignature() {
		Log.d("PDBillingAmazon", "Signature not available for amazon purchase");
		return "";
	}

	@Override
	public boolean isTransactionComplete() {
		boolean complete = false;
		// A true result also reports fulfillment and clears mReceipt, so the next call returns
		// false.
		if (mReceipt != null) {
			complete = true;
			transactionIsValidated(mReceipt.getSku());
		}
		return complete;
	}

	@Override
	public boolean isTransactionCancelled() {
		return mTransactionCancelled;
	}

	@Override
	public void transactionIsValidated(String productId) {
		if (mReceipt != null) {
			PurchasingService.notifyFulfillment(mReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}
		mReceipt = null;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("PDBillingAmazon", "received a handleActivityResult call");
		// Returning false tells the caller that this store consumes no activity results.
		return false;
	}

    /**
     * Only logs a message and releases nothing.
     */
    public void ensureDestroyed() { Log.d("PDBillingAmazon", "Implement : ensureDestroyed"); }
}
