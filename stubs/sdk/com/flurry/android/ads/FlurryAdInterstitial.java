// Stand-in for the Flurry SDK: one interstitial ad slot. fetchAd() "loads" the ad and displayAd() plays it
// through to close; the listener calls are posted to the main looper. Calls are recorded in FlurryAgent.getCalls().
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.TreeMap;

public class FlurryAdInterstitial {
    /** Test switch: while true, fetches report onError(FETCH) instead of onFetched. Cleared by FlurryAgent.reset(). */
    public static boolean failFetch = false;

    private static final int ERROR_NO_AD = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdSpace;
    private FlurryAdTargeting mTargeting;
    private FlurryAdInterstitialListener mListener;
    private boolean mFetched;
    private boolean mDestroyed;

    public FlurryAdInterstitial(Context context, String adSpace) {
        mAdSpace = adSpace;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        mTargeting = targeting;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        mListener = listener;
    }

    /** Recorded as "fetchAd space testAds=b cookies={...}" (cookie keys sorted). */
    public void fetchAd() {
        boolean testAds = mTargeting != null && mTargeting.mEnableTestAds;
        Map<String, String> cookies = mTargeting == null || mTargeting.mUserCookies == null
                ? new TreeMap<String, String>() : new TreeMap<String, String>(mTargeting.mUserCookies);
        FlurryAgent.getCalls().add("fetchAd " + mAdSpace + " testAds=" + testAds + " cookies=" + cookies);
        final boolean fail = failFetch;
        mHandler.post(new Runnable() {
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (fail) {
                    mListener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, ERROR_NO_AD);
                } else {
                    mFetched = true;
                    mListener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    /**
     * Plays a fetched ad: onDisplay, onVideoCompleted and onClose, each posted on its own. An ad not
     * fetched gives onError(RENDER). A destroyed ad calls nothing more.
     */
    public void displayAd() {
        FlurryAgent.getCalls().add("displayAd " + mAdSpace);
        final FlurryAdInterstitial ad = this;
        if (!mFetched) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (!mDestroyed && mListener != null) {
                        mListener.onError(ad, FlurryAdErrorType.RENDER, ERROR_NO_AD);
                    }
                }
            });
            return;
        }
        mFetched = false;
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onDisplay(ad);
                }
            }
        });
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onVideoCompleted(ad);
                }
            }
        });
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onClose(ad);
                }
            }
        });
    }

    public void destroy() {
        FlurryAgent.getCalls().add("destroy " + mAdSpace);
        mDestroyed = true;
    }
}
