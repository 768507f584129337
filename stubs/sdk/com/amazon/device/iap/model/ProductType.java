// Stand-in for the vendor's in-app purchasing SDK: the kinds of product named in standins/amazon_catalog.json.
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE,
	ENTITLED
}
