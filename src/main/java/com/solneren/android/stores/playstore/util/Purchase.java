package com.solneren.android.stores.playstore.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase JSON the billing service returned (INAPP_PURCHASE_DATA) and its
 * signature (INAPP_DATA_SIGNATURE). IabHelper makes one only after the signature verified.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /** The purchase token that consumePurchase takes. */
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
