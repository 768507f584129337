/*
 * Keeps a TinyLoot mission running for a set time after each ping. ping starts the mission when
 * one is available and starts a thread that sleeps for mDelay. That thread then posts stopMission
 * to mHandler's thread, unless a newer ping has replaced mRunnable in the meantime. onPause and
 * onResume stop and start the mission directly, with no delay.
 */
package com.solneren.android.thirdparty;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tinyloot.sdk.v3.TinyLoot;

public class PDTinyLoot {

    private TinyLoot mInstance;
    private long mDelay;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so stopMission runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    private volatile Runnable mRunnable;

    public void ping() {
        Log.d("PDTinyLoot", "resuming session");

        if(mInstance.getHasMission()) {
            mInstance.startMission();

            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }

        // Sleeps on a background thread, then, unless pinged again meanwhile, posts stopMission
        // back to mHandler's thread.
        mRunnable = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(mDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mRunnable != this) {
                    return; // a later ping's delay stops the mission
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PDTinyLoot", "pausing session");
                        mInstance.stopMission();
                    }
                });
            }
        };


        // For example, with a delay of 30000 ms, a ping at 0 s and another at 10 s leave the first
        // thread to wake at 30 s and return, and the second one stops the mission at 40 s.
        new Thread(mRunnable).start();
    }

    public void onPause() {
        Log.d("PDTinyLoot", "pausing session");
        mInstance.stopMission();
    }

    public void onResume() {
        Log.d("PDTinyLoot", "resuming session");
        if(mInstance.getHasMission()) {
            mInstance.startMission();
        }
    }

    /**
     * mInstance is assigned and initialised before ping(), which uses it at once.
     */
    public PDTinyLoot(long delay, String apiKey, String appKey, Context context) {

        mDelay = delay;

        mInstance = TinyLoot.getInstance();
        mInstance.init(context, apiKey, appKey);
        ping();
    }
}
