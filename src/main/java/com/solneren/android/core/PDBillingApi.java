package com.solneren.android.core;

import android.content.Intent;

/**
 * Interface for billing implementations
 */
public interface PDBillingApi {
	
	/**
	 * Initialise billing
	 */
	public abstract void initialise();
	
	/**
	 * @return true if initialised
	 */
	public abstract boolean isInitialised();
	
	/**
	 * Clean up
	 */
	public abstract void onDestroy();
	
	/**
	 * Pass all platform activity results to this method
	 * @param requestCode
	 * @param resultCode
	 * @param data Intent
	 * @return true if handled by billing
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Register a product id
	 * @param productId
	 */
	public abstract void registerProductId(String productId);

	/**
	 * Send a query about the products in the store
	 */
	public abstract void sendProductsQuery();

	/**
	 * @return state of the product query
	 */
	public abstract boolean isInventoryReady();

	/**
	 * @param productId
	 * @return price of a product
	 */
	public abstract String getProductPrice(String productId);

	/**
	 * @param productId
	 * @return title of a product
	 */
	public abstract String getProductTitle(String productId);

	/**
	 * @param productId
	 * @return description of a product
	 */
	public abstract String getProductDescription(String productId);

	/**
	 * Start a purchase of an item
	 * @param productId
	 */
	public abstract void makePurchase(String productId);
	
	/**
	 * Has transaction completed yet?
	 * @return true if complete
	 */
	public boolean isTransactionComplete();
	
	/**
	 * Let billing know transaction is validated on the server
	 * @param productId
	 */
	public void transactionIsValidated(String productId);
	
	/**
	 * Was purchase cancelled
	 * @return true if cancelled
	 */
	public boolean isTransactionCancelled();
	
	/**
	 * @return receipt of purchase as string
	 */
	public String getReceipt();
	
	/**
	 * @return signature of purchase
	 */
	public String getSignature();
	
}
