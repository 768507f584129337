/*
 * Starts the game and runs one pause and resume to check the native calls the lifecycle makes:
 * create, init, a resize to the launch size, and how many render, pause and resume calls there
 * are.
 */
package com.solneren.android.core;

import static com.solneren.host.ShadowPDNativeMethods.calls;
import static com.solneren.host.ShadowPDNativeMethods.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solneren.host.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void gameStartsRendersAndPauses() {
		// Launching with 2 yields two nativeRender calls, and the launch's own resume plus the
		// explicit one yield two nativeOnResume calls.
		GameLauncher.start(800, 480, 2).pause().resume();
		assertNotNull(last("nativeOnCreate"));
		assertNotNull(last("nativeInit"));
		assertArrayEquals(new Object[] { 800, 480 }, last("nativeResize"));
		assertEquals(2, calls("nativeRender").size());
		assertEquals(1, calls("nativeOnPause").size());
		assertEquals(2, calls("nativeOnResume").size());
	}
}
