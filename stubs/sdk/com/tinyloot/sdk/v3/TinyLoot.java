// Stand-in for the TinyLoot SDK: a mission that can be started and stopped once the SDK is initialised.
// getCalls() records the calls; reset() clears the instance.
package com.tinyloot.sdk.v3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TinyLoot {
    private static TinyLoot sInstance;

    private final List<String> mCalls = new ArrayList<String>();
    private boolean mInitialised;
    private boolean mMissionRunning;

    public static TinyLoot getInstance() {
        if (sInstance == null) {
            sInstance = new TinyLoot();
        }
        return sInstance;
    }

    public void init(Context context, String apiKey, String appKey) {
        mCalls.add("init " + apiKey + " " + appKey);
        mInitialised = true;
    }

    public boolean getHasMission() {
        return mInitialised;
    }

    public void startMission() {
        mCalls.add("startMission");
        mMissionRunning = true;
    }

    public void stopMission() {
        mCalls.add("stopMission");
        mMissionRunning = false;
    }

    public boolean isMissionRunning() {
        return mMissionRunning;
    }

    /** The record of calls, oldest first: "init apiKey appKey", "startMission", "stopMission". */
    public List<String> getCalls() {
        return mCalls;
    }

    public static void reset() {
        sInstance = null;
    }
}
