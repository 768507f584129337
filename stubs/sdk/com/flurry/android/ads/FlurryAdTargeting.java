// Stand-in for the Flurry SDK: the targeting an interstitial is fetched with.
package com.flurry.android.ads;

import java.util.Map;

public class FlurryAdTargeting {
    boolean mEnableTestAds;
    Map<String, String> mUserCookies;

    public void setEnableTestAds(boolean enable) {
        mEnableTestAds = enable;
    }

    public void setUserCookies(Map<String, String> cookies) {
        mUserCookies = cookies;
    }
}
