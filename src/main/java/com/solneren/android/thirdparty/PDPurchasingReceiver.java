package com.solneren.android.thirdparty;

/**
 * A third party that is told of each completed purchase.
 */
public interface PDPurchasingReceiver {
	public void notifyPurchase(Float price, String currencyCode, String sku, String purchaseCode, String purchaseData);
}
