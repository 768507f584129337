// Stand-in for the SuperSonic SDK: the shared configuration holding the custom parameters sent with
// rewarded video and offerwall. SupersonicFactory.reset() clears them.
package com.supersonic.adapters.supersonicads;

import java.util.Map;

public class SupersonicConfig {
    private static final SupersonicConfig sConfig = new SupersonicConfig();

    private Map<String, String> mRewardedVideoCustomParams;
    private Map<String, String> mOfferwallCustomParams;

    public static SupersonicConfig getConfigObj() {
        return sConfig;
    }

    public void setRewardedVideoCustomParams(Map<String, String> params) {
        mRewardedVideoCustomParams = params;
    }

    public void setOfferwallCustomParams(Map<String, String> params) {
        mOfferwallCustomParams = params;
    }

    public Map<String, String> getRewardedVideoCustomParams() {
        return mRewardedVideoCustomParams;
    }

    public Map<String, String> getOfferwallCustomParams() {
        return mOfferwallCustomParams;
    }
}
