/*
 * Passes the answers of the Amazon purchasing service on to PDBillingAmazon. A user-data or
 * product-data answer is forwarded only when its status is SUCCESSFUL; any other status is dropped
 * without a call. Both outcomes of a purchase are forwarded: success with the receipt and user
 * data, anything else as a failure.
 */
package com.solneren.android.stores.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

public class PDPurchasingListener implements PurchasingListener {

	private PDBillingAmazon mBilling;

	public PDPurchasingListener(PDBillingAmazon billing) {
		mBilling = billing;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
			UserData userData = response.getUserData();
			mBilling.setAmazonUserId(userData.getUserId(), userData.getMarketplace());
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			mBilling.enablePurchaseForSkus(response.getProductData());
			// Skus the store lists as unavailable are switched off after the returned products are
			// switched on.
			mBilling.disablePurchaseForSkus(response.getUnavailableSkus());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			mBilling.handleReceipt(response.getReceipt(), response.getUserData());
		} else {
			// Reached for every status other than SUCCESSFUL, with whatever receipt the response
			// carries.
			mBilling.purchaseFailed(response.getReceipt());
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		// PDBillingAmazon never asks for purchase updates.
	}
}
