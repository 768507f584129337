// Stand-in for the vendor's in-app purchasing SDK: the answer to PurchasingService.purchase(sku); the receipt is
// null unless the purchase was paid.
package com.amazon.device.iap.model;

public class PurchaseResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final RequestStatus requestStatus;
	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
		this.requestStatus = requestStatus;
		this.userData = userData;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
