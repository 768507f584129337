// Stand-in for the Flurry SDK: the ads switch for test ads (recorded in FlurryAgent.getCalls()).
package com.flurry.android;

public class FlurryAds {
    public static void enableTestAds(boolean enable) {
        FlurryAgent.getCalls().add("enableTestAds " + enable);
    }
}
