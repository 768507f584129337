// Stand-in for the SuperSonic SDK: hands out the one live agent (a fresh one after release()).
// getCalls() records the agents' calls; reset() clears the whole SuperSonic family.
package com.supersonic.mediationsdk.sdk;

import com.supersonic.adapters.supersonicads.SupersonicConfig;

import java.util.ArrayList;
import java.util.List;

public class SupersonicFactory {
    private static final List<String> sCalls = new ArrayList<String>();
    static SupersonicAgent sInstance;

    public static Supersonic getInstance() {
        if (sInstance == null) {
            sInstance = new SupersonicAgent();
        }
        return sInstance;
    }

    /** The record of agent calls, oldest first, e.g. "initRewardedVideo appKey userId", "showRewardedVideo". */
    public static List<String> getCalls() {
        return sCalls;
    }

    public static void reset() {
        if (sInstance != null) {
            sInstance.mReleased = true;
        }
        sInstance = null;
        sCalls.clear();
        SupersonicConfig.getConfigObj().setRewardedVideoCustomParams(null);
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(null);
    }
}
