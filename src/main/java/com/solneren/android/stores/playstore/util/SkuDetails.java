package com.solneren.android.stores.playstore.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as the billing service describes it in getSkuDetails' DETAILS_LIST. */
public class SkuDetails {
    private final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
        mJson.getString("productId");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    /** The price as the store formats it for the buyer, e.g. "$0.99". */
    public String getPrice() {
        return mJson.optString("price");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    /** The parsed JSON object itself (not a copy). */
    public JSONObject toJSON() {
        return mJson;
    }
}
