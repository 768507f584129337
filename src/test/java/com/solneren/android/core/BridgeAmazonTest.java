/*
 * Launches the game through GameLauncher and checks that JAVA_GetAndroidPlatform reports 1 on this
 * Amazon build.
 */
package com.solneren.android.core;

import static org.junit.Assert.assertEquals;

import com.solneren.host.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeAmazonTest {
	@Test
	public void amazonPlatform() {
		assertEquals(1, GameLauncher.start(1280, 720, 1).get().getNativeMethods().JAVA_GetAndroidPlatform());
	}
}
