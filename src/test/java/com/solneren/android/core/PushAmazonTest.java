/*
 * Starts the game at 1280×720 with one frame and checks that push messaging stays off: there is no
 * push receiving service, no SetPushID call reaches the engine and no token is registered for the
 * sender id.
 */
package com.solneren.android.core;

import static com.solneren.host.ShadowPDNativeMethods.last;
import static org.junit.Assert.assertNull;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solneren.host.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushAmazonTest {
	@Test
	public void amazonDoesNotRegister() {
		GameLauncher.start(1280, 720, 1);
		assertNull(PDMainActivity.getPDMainActivity().getPDPushMessageReceivingService());
		assertNull(last("SetPushID"));
		assertNull(GoogleCloudMessaging.getRegisteredToken("100000000001"));
	}
}
