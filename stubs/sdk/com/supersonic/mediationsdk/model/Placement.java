// Stand-in for the SuperSonic SDK: the placement a rewarded video was watched in, with its reward.
package com.supersonic.mediationsdk.model;

public class Placement {
    private final String mPlacementName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String placementName, String rewardName, int rewardAmount) {
        mPlacementName = placementName;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String toString() {
        return mPlacementName + " " + mRewardName + " " + mRewardAmount;
    }
}
