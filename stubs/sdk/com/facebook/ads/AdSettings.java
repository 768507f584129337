// Stand-in for the social network's ad SDK's AdSettings: the test devices are recorded (cleared by Session.reset()).
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    /** Record: the test device hashes added, in order. */
    public static final List<String> testDevices = new ArrayList<String>();

    public static void addTestDevice(String deviceHash) {
        testDevices.add(deviceHash);
    }
}
