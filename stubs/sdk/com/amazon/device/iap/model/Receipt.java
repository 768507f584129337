// Stand-in for the vendor's in-app purchasing SDK: the receipt of a paid purchase (only a test's purchase answer makes one).
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
	private final String receiptId;
	private final String sku;
	private final ProductType productType;
	private final Date purchaseDate;

	public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
		this.purchaseDate = purchaseDate;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}
}
