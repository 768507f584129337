// Stand-in for the social network's ad SDK's InterstitialAd: loads on the main looper (or fails while the test
// switch loadError is set); shown, its stand-in screen is displayed and closes at once, so the listener
// hears onInterstitialDisplayed then onInterstitialDismissed. A destroyed ad tells nothing more.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** Test switch: while set, every load fails with it, e.g. new AdError(1001, "No Fill"). Session.reset() clears it. */
    public static AdError loadError;

    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    /** The placement only names the ad to the network, which there isn't here. */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = loadError;
        post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = error == null;
                if (loaded) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, error);
                }
            }
        });
    }

    /** False when no ad is loaded; an ad shows once. */
    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
        post(new Runnable() {
            public void run() {
                if (!destroyed) {
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
