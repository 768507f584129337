// Stand-in for the SuperSonic SDK: the mediation agent's interface.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

/**
 * Unlike the SuperSonic SDK's agent, this declares no interstitial methods.
 */
public interface Supersonic {
    void setRewardedVideoListener(RewardedVideoListener listener);

    void removeRewardedVideoListener();

    void initRewardedVideo(Activity activity, String appKey, String userId);

    void showRewardedVideo();

    void setOfferwallListener(OfferwallListener listener);

    void removeOfferwallListener();

    void initOfferwall(Activity activity, String appKey, String userId);

    void showOfferwall();

    void onResume(Activity activity);

    void onPause(Activity activity);

    void release(Activity activity);
}
