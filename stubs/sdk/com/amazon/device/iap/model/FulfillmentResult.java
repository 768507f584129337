// Stand-in for the vendor's in-app purchasing SDK: how the app reports a purchase it has handed out.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
