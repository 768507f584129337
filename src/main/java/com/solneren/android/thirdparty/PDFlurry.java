/*
 * Wraps Flurry analytics together with one interstitial ad space. The constructor starts the
 * agent, sets the player ID and targeting cookies, builds a single listener and fetches the first
 * ad. The listener's callbacks update the ready, playing and completed flags, and callers poll
 * these through adReady, adIsPlaying and adCompleted. A caller shows the fetched ad with
 * showPendingAd. When the ad is closed, the activity's pause time is reset and the next ad is
 * fetched at once, so the cycle repeats. trackEvent is separate from the ad flow and forwards
 * custom events to the agent.
 */
package com.solneren.android.thirdparty;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.solneren.android.core.PDMainActivity;

import java.util.HashMap;
import java.util.Map;

public class PDFlurry implements FlurryAgentListener {
    /**
     * The three ad-ready states returned by adReady. fetchAd sets PENDING, onFetched sets YES, and
     * onError sets FAILED for render, fetch and click errors.
     */
    public static final int ADREADY_FAILED = -1;
    public static final int ADREADY_PENDING = 0;
    public static final int ADREADY_YES = 1;
    // Logging tag
    private static final String TAG = "PDFlurry";
    private Context mContext;
    private PDMainActivity mActivity;
    private ViewGroup mView;
    /**
     * Starts as PENDING and is rewritten by fetchAd and the listener callbacks, which may run
     * after the constructor returns.
     */
    private int mAdReady = ADREADY_PENDING;
    private Boolean mAdIsPlaying;
    private Boolean mAdCompleted;
    private String mApiKey;
    private String mAdSpace;

    private FlurryAdInterstitial mAdInterstitial = null;
    /**
     * Attached to the targeting of every interstitial that fetchAd builds, so each ad request
     * carries the player ID and tablet type.
     */
    private Map<String, String> mUserCookies;


    public PDFlurry(String apiKey, String adspace, ViewGroup view, String pid, final PDMainActivity activity) {

        mApiKey = apiKey;
        mAdSpace = adspace;
        mContext = activity;
        mActivity = activity;
        mView = view;
        mAdReady = ADREADY_PENDING;
        mAdIsPlaying = false;
        mAdCompleted = false;

        FlurryAgent.init(mContext, mApiKey);
        // Below API 14 the session is opened here by hand, and stop() ends it under the same
        // check; on newer devices no session call is made here.
        boolean useOnCreate = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (useOnCreate) {
            FlurryAgent.onStartSession(mContext);
        }
        if (PDMainActivity.DEBUG) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
        }

        mUserCookies = new HashMap<String, String>();


        // Only these two keys are sent; pid is also set as the Flurry user ID below.
        mUserCookies.put("userid", pid);
        mUserCookies.put("tablettype", "1");

        FlurryAgent.setUserId(pid);
        FlurryAgent.setFlurryAgentListener(this);

        if (PDMainActivity.DEBUG) {
            FlurryAdInterstitial debugInterstitial = new FlurryAdInterstitial(mActivity, mActivity.getNativeMethods().getPARAMString("AND_FLURRY_AD_SPACE"));
            FlurryAdTargeting targeting = new FlurryAdTargeting();
            targeting.setEnableTestAds(true);
            debugInterstitial.setTargeting(targeting);
        }
        // Test ads are tied to the same DEBUG flag that fetchAd later puts on each interstitial's
        // targeting.
        FlurryAds.enableTestAds(PDMainActivity.DEBUG);

        // The listener must be assigned before the fetchAd call at the end of the constructor,
        // because fetchAd attaches this field to each new interstitial; one listener instance
        // serves every fetched ad.
        mInterstitialAdListener = new FlurryAdInterstitialListener() {
            @Override
            public void onFetched(FlurryAdInterstitial adInterstitial) {
                // When an ad has fetched successfully
                Log.d(TAG, "spaceDidReceiveAd");
                // Only now may a caller show the ad; until then adReady() reports PENDING.
                mAdReady = ADREADY_YES;
            }

            @Override
            public void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType adErrorType, int i) {
                // Invoked for reporting errors for an ad lifecycle.
                mAdCompleted = false;
                mAdIsPlaying = false;

                // Error kinds other than the three listed leave mAdReady unchanged, but the flags
                // above are still cleared and the ad is still destroyed.
                switch (adErrorType) {
                    case RENDER:
                        Log.d(TAG + " onError", "RENDER spaceDidFailToReceiveAd " + i);
                        mAdReady = ADREADY_FAILED;
                        break;
                    case FETCH:
                        Log.d(TAG + " onError", "FETCH spaceDidFailToReceiveAd " + i);
                        mAdReady = ADREADY_FAILED;
                        break;
                    case CLICK:
                        Log.d(TAG + " onError", "CLICK spaceDidFailToReceiveAd " + i);
                        mAdReady = ADREADY_FAILED;
                        break;
                    default:
                        break;
                }

                adInterstitial.destroy();
            }

            @Override
            public void onDisplay(FlurryAdInterstitial adInterstitial) {
                // When a FlurryAdInterstitial enters full screen
                mAdIsPlaying = true;
            }

            @Override
            public void onRendered(FlurryAdInterstitial adInterstitial) {
                System.out.println("Flurry Ad Renderered");

            }

            @Override
            public void onVideoCompleted(FlurryAdInterstitial adInterstitial) {
                // When a FlurryAdInterstitial completes a video ad
                Log.d(TAG, "onVideoCompleted");
                // Stays true until showPendingAd clears it for the next ad, so a caller can read
                // it after the ad closes.
                mAdCompleted = true;
            }

            @Override
            public void onAppExit(FlurryAdInterstitial adInterstitial) {
                // Invoked when the user clicks on the interstitial, and it will take other actions (like opening the Play Store)
                mAdCompleted = false;
                mAdIsPlaying = false;
            }

            @Override
            public void onClose(FlurryAdInterstitial adInterstitial) {
                // When a FlurryAdInterstitial has been dismissed.
                mAdIsPlaying = false;
                // Closing resets the pause time and then starts the next fetch, so adReady() goes
                // back to PENDING right after an ad closes.
                mActivity.resetPauseTime();
                fetchAd();
            }

            @Override
            public void onClicked(FlurryAdInterstitial adInterstitial) {
                System.out.println("Flurry Ad Clicked");
            }
        };


        fetchAd();
    }

    /**
     * Returns one of the ADREADY_* values.
     */
    public int adReady() { return mAdReady; }

    public Boolean adIsPlaying() {
        return mAdIsPlaying;
    }

    public Boolean adCompleted() {
        return mAdCompleted;
    }

    /**
     * Nothing happens unless an ad is marked as playing. Afterwards no ad is playing and
     * mAdInterstitial is null, so fetchAd() must run before the next showPendingAd().
     */
    public void stopCurrentAd() {
        if (mAdIsPlaying) {
            mAdInterstitial.destroy();
            mAdInterstitial = null;
            mAdIsPlaying = false;
        }
    }

    /**
     * Marks the ad as playing and not completed before displayAd, so a poll made during the
     * display sees the new state. mAdInterstitial must be non-null here. The method does not check
     * mAdReady.
     */
    public void showPendingAd() {
        Log.d(TAG, "showPendingAd");
        mAdIsPlaying = true;
        mAdCompleted = false;
        mAdInterstitial.displayAd();
    }

    /**
     * Each call builds a new interstitial for mAdSpace and replaces the field. The test-ad flag
     * follows DEBUG, and the shared cookies and listener are attached. The fetch is asynchronous:
     * its result arrives later through onFetched or onError.
     */
    public void fetchAd() {
        Log.d(TAG, "fetchAd");
        mAdReady = ADREADY_PENDING;

        mAdInterstitial = new FlurryAdInterstitial(mActivity, mAdSpace);
        FlurryAdTargeting targeting = new FlurryAdTargeting();
        targeting.setEnableTestAds(PDMainActivity.DEBUG);
        targeting.setUserCookies(mUserCookies);
        mAdInterstitial.setTargeting(targeting);

        mAdInterstitial.setListener(mInterstitialAdListener);
        mAdInterstitial.fetchAd();
    }

    @Override
    public void onSessionStarted() {
    }

    /**
     * Mirrors the constructor: the session is ended only below API 14. The interstitial is always
     * destroyed and dropped.
     */
    public void stop(Context ctx) {
        boolean useStartStop = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (useStartStop) {
            FlurryAgent.onEndSession(ctx);
        }
        if (mAdInterstitial != null) {
            mAdInterstitial.destroy();
        }
        mAdInterstitial = null;
    }

    /**
     * uid becomes the Flurry event name and type/name form its only parameter; for example,
     * trackEvent("level", "stage", "3") logs event "level" with {stage=3}.
     */
    public void trackEvent(String uid, String type, String name) {
        Log.d("PD Flurry", "uid=" + uid + "  type=" + type + "name=" + name);

        Map<String, String> m = new HashMap<String, String>();
        m.put(type, name);
        FlurryAgent.logEvent(uid, m);
    }

    /**
     * Declared after the methods but assigned in the constructor before the first fetchAd.
     */
    private FlurryAdInterstitialListener mInterstitialAdListener;


}
