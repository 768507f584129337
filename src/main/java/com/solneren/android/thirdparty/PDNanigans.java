package com.solneren.android.thirdparty;

import android.util.Log;

import com.nanigans.android.sdk.NanigansEventManager;
import com.solneren.android.core.PDMainActivity;

public class PDNanigans implements PDPurchasingReceiver {
    String mPId;
    /**
     * This is static so getEventParam() can create the inner-class parameters. Each new PDNanigans
     * overwrites it.
     */
    static Nanigans mNanigans;
    PDMainActivity mActivity;

    public PDNanigans(final PDMainActivity activity, String appId, String nanigansAppId) {

        mActivity = activity;
        mNanigans = Nanigans.Instance();
        mNanigans.Initialize(appId, activity);

        if (PDMainActivity.DEBUG) {
            NanigansEventManager.getInstance().setUserId("222");
        }

        // nanigansAppId must be a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        NanigansEventManager.getInstance().onActivityCreate(activity, null, Integer.valueOf(nanigansAppId));
    }

    @Override
    public void notifyPurchase(Float price, String currencyCode, String sku, String purchaseCode, String purchaseData) {
        Log.e("PDNanigans", "Implement : notifyPurchase");
    }

    static Nanigans.NanigansEventParameter getEventParam(String key, String val) {
       return mNanigans.new NanigansEventParameter(key, val);
    }

    /**
     * Every event sent here carries an advertising_id parameter taken from the activity's
     * identity, followed by the caller's parameters.
     */
    public void track(String guid, String name, String value, Nanigans.NanigansEventParameter... param) {

        Nanigans.NanigansEventParameter[] params = new Nanigans.NanigansEventParameter[param.length + 1];
        params[0] = getEventParam("advertising_id", mActivity.getIdentity().aIdfa());
        System.arraycopy(param, 0, params, 1, param.length);
        mNanigans.trackNanigansEvent(guid, name, value, params);
    }

    /**
     * The price is sent as its Float string, so 4.99f becomes "4.99". As with track,
     * advertising_id is passed before price.
     */
    public void trackPurchase(String guid, String name, String value, Float price) {
        track(guid, name, value, getEventParam("price", price.toString()));
    }
}
