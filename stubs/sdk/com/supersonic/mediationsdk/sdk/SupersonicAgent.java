// Stand-in for the SuperSonic SDK: the agent behind the Supersonic interface. Init succeeds and one video is
// available; a shown video runs through to close and the next one becomes available; the offerwall opens and
// closes. Listener calls are posted to the main looper; a released agent calls nothing more.
// The reward placement comes from standins/supersonic.properties.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

class SupersonicAgent implements Supersonic {
    private static final int ERROR_NOT_READY = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<String> mCalls = SupersonicFactory.getCalls();
    private RewardedVideoListener mRewardedVideoListener;
    private OfferwallListener mOfferwallListener;
    private boolean mVideoAvailable;
    private boolean mOfferwallReady;
    boolean mReleased;

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        mRewardedVideoListener = listener;
    }

    public void removeRewardedVideoListener() {
        mRewardedVideoListener = null;
    }

    /**
     * This stub always succeeds and makes a video available at once; the real SDK loads ads over
     * the network and can call onRewardedVideoInitFail instead.
     */
    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        mCalls.add("initRewardedVideo " + appKey + " " + userId);
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onRewardedVideoInitSuccess();
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mVideoAvailable = true;
                mRewardedVideoListener.onVideoAvailabilityChanged(true);
            }
        });
    }

    /**
     * Open, start, end, reward and close are all posted at once here; the real agent reports them
     * as a video actually plays.
     */
    public void showRewardedVideo() {
        mCalls.add("showRewardedVideo");
        if (!mVideoAvailable) {
            postRewardedVideo(new Runnable() {
                public void run() {
                    mRewardedVideoListener.onRewardedVideoShowFail(
                            new SupersonicError(ERROR_NOT_READY, "no rewarded video available"));
                }
            });
            return;
        }
        mVideoAvailable = false;
        final Placement placement = readPlacement();
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onRewardedVideoAdOpened();
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onVideoStart();
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onVideoEnd();
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onRewardedVideoAdRewarded(placement);
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mRewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
        postRewardedVideo(new Runnable() {
            public void run() {
                mVideoAvailable = true;
                mRewardedVideoListener.onVideoAvailabilityChanged(true);
            }
        });
    }

    public void setOfferwallListener(OfferwallListener listener) {
        mOfferwallListener = listener;
    }

    public void removeOfferwallListener() {
        mOfferwallListener = null;
    }

    public void initOfferwall(Activity activity, String appKey, String userId) {
        mCalls.add("initOfferwall " + appKey + " " + userId);
        postOfferwall(new Runnable() {
            public void run() {
                mOfferwallReady = true;
                mOfferwallListener.onOfferwallInitSuccess();
            }
        });
    }

    /**
     * The offerwall opens and closes at once and never calls onOfferwallAdCredited, whereas the
     * real offerwall stays open until the user closes it and reports earned credits.
     */
    public void showOfferwall() {
        mCalls.add("showOfferwall");
        if (!mOfferwallReady) {
            postOfferwall(new Runnable() {
                public void run() {
                    mOfferwallListener.onOfferwallShowFail(
                            new SupersonicError(ERROR_NOT_READY, "offerwall not initialised"));
                }
            });
            return;
        }
        postOfferwall(new Runnable() {
            public void run() {
                mOfferwallListener.onOfferwallOpened();
            }
        });
        postOfferwall(new Runnable() {
            public void run() {
                mOfferwallListener.onOfferwallClosed();
            }
        });
    }

    public void onResume(Activity activity) {
        mCalls.add("onResume");
    }

    public void onPause(Activity activity) {
        mCalls.add("onPause");
    }

    public void release(Activity activity) {
        mCalls.add("release");
        mReleased = true;
        mRewardedVideoListener = null;
        mOfferwallListener = null;
        if (SupersonicFactory.sInstance == this) {
            SupersonicFactory.sInstance = null;
        }
    }

    private void postRewardedVideo(final Runnable call) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mReleased && mRewardedVideoListener != null) call.run();
            }
        });
    }

    private void postOfferwall(final Runnable call) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mReleased && mOfferwallListener != null) call.run();
            }
        });
    }

    private static Placement readPlacement() {
        Properties p = new Properties();
        try (InputStream in = SupersonicAgent.class.getClassLoader().getResourceAsStream("standins/supersonic.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Placement(p.getProperty("placement.name"), p.getProperty("reward.name"),
                Integer.parseInt(p.getProperty("reward.amount")));
    }
}
