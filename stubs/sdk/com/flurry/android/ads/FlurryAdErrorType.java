// Stand-in for the Flurry SDK: the kinds of ad errors handed to the interstitial listener.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH,
    RENDER,
    CLICK
}
