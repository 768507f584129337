// Stand-in for the Flurry SDK: the interstitial ad's listener.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial adInterstitial);

    void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType adErrorType, int errorCode);

    void onDisplay(FlurryAdInterstitial adInterstitial);

    /**
     * This stub's interstitial never calls onRendered, unlike Flurry's.
     */
    void onRendered(FlurryAdInterstitial adInterstitial);

    void onVideoCompleted(FlurryAdInterstitial adInterstitial);

    void onAppExit(FlurryAdInterstitial adInterstitial);

    void onClose(FlurryAdInterstitial adInterstitial);

    void onClicked(FlurryAdInterstitial adInterstitial);
}
