/*
 * Drives the Supersonic mediation SDK for rewarded videos and the offerwall. The constructor only
 * obtains the agent. init(userId) attaches both listeners and starts both products with the
 * application key and user ID, and it replaces the agent when called again. The listener callbacks
 * set flags for initialisation, ad readiness, playing and finished. showVideo checks those flags
 * before it shows anything, and callers poll them through the accessors. onResume and onPause
 * forward activity lifecycle events to the agent.
 */
package com.solneren.android.thirdparty;

import android.util.Log;

import com.solneren.android.core.PDMainActivity;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.HashMap;
import java.util.Map;

public class PDSuperSonic {
    /**
     * Ready states returned by isAdReady: PENDING until the first availability callback, then YES
     * or FAILED.
     */
    public static final int ADREADY_FAILED = -1;
    public static final int ADREADY_PENDING = 0;
    public static final int ADREADY_YES = 1;

    private static final String TAG = "PDSuperSonic";

    private PDMainActivity mActivity;
    private Supersonic mAgent;
    private String mUserId;
    private String mApplicationKey;
    /**
     * Records only that init() has run before, so a second call first releases the old agent.
     * mIsInitialised instead tracks the rewarded-video init callbacks.
     */
    private boolean initialized;


    private boolean mIsInitialised = false;
    /**
     * True when no show is in progress; showVideo and showOfferwall set it false and the close or
     * show-fail callbacks set it back.
     */
    private boolean mAdIsFinished = true;
    private boolean mIsNoMoreOffers = false;
    private int mIsAdReady = ADREADY_PENDING;


    private boolean mOwIsInitialised = false;
    private boolean mOwIsOpen = false;
    private boolean mAdIsPlaying = false;

    /**
     * Offerwall callbacks only update the open, initialised and playing flags; failed credit
     * queries are ignored.
     */
    OfferwallListener mOfferWallListener = new OfferwallListener() {

        @Override
        public void onOfferwallInitSuccess() {
            mOwIsInitialised = true;
        }

        @Override
        public void onOfferwallInitFail(SupersonicError supersonicError) {
            mOwIsInitialised = false;
        }

        @Override
        public void onOfferwallOpened() {
            mOwIsOpen = true;
        }

        @Override
        public void onOfferwallShowFail(SupersonicError supersonicError) {
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }

        @Override
        public boolean onOfferwallAdCredited(int i, int i1, boolean b) {
            // Returns false for every credit notification; the amounts passed in are not used.
            return false;
        }

        @Override
        public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {

        }

        @Override
        public void onOfferwallClosed() {
            mOwIsOpen = false;
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }
    };



    /**
     * Rewarded-video callbacks feed mIsInitialised and mIsAdReady, which showVideo checks, and the
     * playing and finished flags.
     */
    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoInitSuccess() {
            mIsInitialised = true;
        }

        @Override
        public void onRewardedVideoInitFail(SupersonicError supersonicError) {
            mIsInitialised = false;
            mIsAdReady = ADREADY_FAILED;
            supersonicError.getErrorCode();
            supersonicError.getErrorMessage();
        }

        // A show failure ends the show and also clears mIsInitialised. showVideo() then does
        // nothing until onRewardedVideoInitSuccess fires again, for example after another init().
        @Override
        public void onRewardedVideoShowFail(SupersonicError supersonicError) {
            mAdIsFinished = true;
            mAdIsPlaying = false;
            mIsInitialised = false;
            mIsAdReady = ADREADY_FAILED;
            supersonicError.getErrorCode();
            supersonicError.getErrorMessage();
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
            mAdIsFinished = true;
            // The pause time is reset when the video closes, as the Flurry wrapper does in its
            // close callback.
            mActivity.resetPauseTime();
            mAdIsPlaying = false;
        }

        @Override
        public void onVideoAvailabilityChanged(boolean b) {
            // Availability maps only to YES or FAILED, so once any availability callback has
            // arrived the state never returns to PENDING.
            if (b) {
                mIsAdReady = ADREADY_YES;
            } else {
                mIsAdReady = ADREADY_FAILED;
            }
        }

        @Override
        public void onVideoStart() {

        }

        @Override
        public void onVideoEnd() {

        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
        }
    };

    /**
     * If getInstance throws, the error is logged and mAgent stays null. onResume and onPause check
     * for null, but init, showVideo and showOfferwall call the agent without checking.
     */
    public PDSuperSonic(String applicationKey, PDMainActivity activity) {
        mAdIsFinished = true;
        mAdIsPlaying = false;
        mActivity = activity;
        mApplicationKey = applicationKey;
        try {
            mAgent = SupersonicFactory.getInstance();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * On a repeat call the old agent is released and a new one obtained before the listeners are
     * attached again.
     */
    public void init(String userId) {
        if (initialized) {
            mAgent.release(mActivity);
            try {
                mAgent = SupersonicFactory.getInstance();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        initialized = true;
        Log.d(TAG, "init userID=" + userId);

        mUserId =  userId;

        // Each listener is removed and then set before its init, so every product has one listener
        // attached when init starts.
        mAgent.removeRewardedVideoListener();
        mAgent.setRewardedVideoListener(mRewardedVideoListener);
        mAgent.initRewardedVideo(mActivity, mApplicationKey, mUserId);

        mAgent.removeOfferwallListener();
        mAgent.setOfferwallListener(mOfferWallListener);
        mAgent.initOfferwall(mActivity, mApplicationKey, mUserId);

        // The same map, holding only "Pid", is used as the custom parameters for both rewarded
        // video and offerwall.
        Map<String, String> rvParams = new HashMap<String, String>();
        rvParams.put("Pid", userId);
        SupersonicConfig.getConfigObj().setRewardedVideoCustomParams(rvParams);
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(rvParams);
    }

    public void onResume() {
        if (mAgent != null) {
            mAgent.onResume(mActivity);
        }
    }

    public void onPause() {
        if (mAgent != null) {
            mAgent.onPause(mActivity);
        }
    }

    public void prepareAd() {
    }

    public int isAdReady() {
        return mIsAdReady;
    }

    public void showVideo() {
        // Shows only when the init callback has succeeded and the last availability was true;
        // otherwise the call does nothing and leaves all flags as they were, for example when
        // mIsAdReady is FAILED.
        if (isInitialised() && mIsAdReady == ADREADY_YES) {
            mAdIsFinished = false;
            mAdIsPlaying = true;

            mAgent.showRewardedVideo();
        }
    }

    public Supersonic agent() {
        return mAgent;
    }

    public boolean isInitialised() {
        return mIsInitialised;
    }


    public boolean adIsFinished() {
        return mAdIsFinished;
    }

    public boolean adIsPlaying() { return mAdIsPlaying; }

    /**
     * Returns false on every call and, as a side effect, marks the offerwall as not open.
     */
    public boolean isNoMoreOffers() {
        mOwIsOpen = false;
        return false;
    }

    /**
     * Unlike showVideo, this shows without checking initialisation or readiness.
     */
    public void showOfferwall() {
        mAdIsFinished = false;
        mAdIsPlaying = true;
        mAgent.showOfferwall();
    }
}
