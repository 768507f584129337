// Stand-in for the Flurry SDK: the agent's session listener.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
