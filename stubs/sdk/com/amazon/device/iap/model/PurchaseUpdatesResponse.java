// Stand-in for the vendor's in-app purchasing SDK: the answer to a purchase-updates request. The listener
// interface names it; the program never asks for purchase updates, so the stand-in never makes one.
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse {
}
