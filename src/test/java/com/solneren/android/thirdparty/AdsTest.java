/*
 * Exercises the ad and engagement SDK wrappers through the engine's native calls: a Flurry
 * interstitial, a SuperSonic rewarded video and offerwall, and TinyLoot missions. The SDK classes
 * record their calls in lists that the tests inspect. Their callbacks arrive through the main
 * looper, so the readiness and finish flags change after idling. The game's lifecycle also drives
 * them: pause and resume reach the SuperSonic agent and TinyLoot, and destroy ends a Flurry
 * session on old API levels.
 */
package com.solneren.android.thirdparty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.host.GameLauncher;
import com.solneren.host.ShadowPDNativeMethods;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.tinyloot.sdk.v3.TinyLoot;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	ActivityController<PDMainActivity> game;
	PDNativeMethods nm;

	@Before
	public void start() {
		// Set before the game starts so that the 300 ms mission delay is in place for the TinyLoot
		// test.
		ShadowPDNativeMethods.params.setProperty("AND_TINYLOOT_DELAY", "300");
		game = GameLauncher.start(800, 480, 1);
		nm = game.get().getNativeMethods();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void flurryAdPlaysThroughToClose() {
		// Reads 0 before init, PENDING while the fetch is out, and YES once its callback has run.
		assertEquals(0, nm.JAVA_Flurry_IsAdReady());
		nm.JAVA_Flurry_Init("p42");
		List<String> flurry = FlurryAgent.getCalls();
		assertTrue(flurry.contains("init FLURRYAPIKEY0001"));
		assertTrue(flurry.contains("setUserId p42"));
		// The fetch carries the player id and tablet type as cookies, with test ads off.
		assertTrue(flurry.contains("fetchAd GAME_INTERSTITIAL testAds=false cookies={tablettype=1, userid=p42}"));
		assertEquals(PDFlurry.ADREADY_PENDING, nm.JAVA_Flurry_IsAdReady());
		idle();
		assertEquals(PDFlurry.ADREADY_YES, nm.JAVA_Flurry_IsAdReady());
		game.pause(); // the ad is full screen
		nm.JAVA_Flurry_ShowAd(0);
		assertEquals(0, nm.JAVA_Flurry_IsAdFinished());
		assertEquals(0, nm.JAVA_Flurry_DidFinishVideo());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(601)); // longer than LONGPAUSE
		idle();
		assertEquals(1, nm.JAVA_Flurry_IsAdFinished());
		assertEquals(1, nm.JAVA_Flurry_DidFinishVideo());
		assertEquals(PDFlurry.ADREADY_YES, nm.JAVA_Flurry_IsAdReady()); // the next ad
		game.resume();
		assertFalse(PDNativeMethods.RebootFlag); // closing restarted the pause clock
	}

	@Test
	public void flurryFetchErrorPrepareAndStop() {
		// A failed fetch reads FAILED; PrepareAd then starts a new fetch, which succeeds once the
		// flag is cleared.
		FlurryAdInterstitial.failFetch = true;
		nm.JAVA_Flurry_Init("p42");
		idle();
		assertEquals(PDFlurry.ADREADY_FAILED, nm.JAVA_Flurry_IsAdReady());
		FlurryAdInterstitial.failFetch = false;
		nm.JAVA_Flurry_PrepareAd();
		assertEquals(PDFlurry.ADREADY_PENDING, nm.JAVA_Flurry_IsAdReady());
		idle();
		assertEquals(PDFlurry.ADREADY_YES, nm.JAVA_Flurry_IsAdReady());
		nm.JAVA_Flurry_ShowAd(0);
		// Stopping a shown ad destroys it and marks it finished without a finished video.
		nm.JAVA_Flurry_StopAd(0);
		idle();
		assertTrue(FlurryAgent.getCalls().contains("destroy GAME_INTERSTITIAL"));
		assertEquals(0, nm.JAVA_Flurry_DidFinishVideo());
		assertEquals(1, nm.JAVA_Flurry_IsAdFinished());
		nm.JAVA_Flurry_StopAd(0); // nothing left to stop
	}

	@Test
	public void flurrySessionBelowApi14EndsWhenTheGameIsDestroyed() {
		// Below API 14 the session is started at init and ended when the activity is destroyed.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		nm.JAVA_Flurry_Init("p42");
		assertTrue(FlurryAgent.getCalls().contains("onStartSession"));
		game.pause().stop().destroy();
		assertTrue(FlurryAgent.getCalls().contains("onEndSession"));
	}

	@Test
	public void superSonicVideoOfferWallAndLifecycle() {
		List<String> agent = SupersonicFactory.getCalls();
		// The game's start has already resumed the SuperSonic agent.
		assertTrue(agent.contains("onResume"));
		assertEquals(1, nm.JAVA_Tapjoy_IsAdFinished()); // not initialised
		// Showing before init does nothing and must not throw.
		nm.JAVA_SUPERSONIC_ShowAd(0);
		nm.JAVA_SUPERSONIC_Init("u7");
		nm.JAVA_SUPERSONIC_ShowAd(0); // not ready yet
		assertFalse(agent.contains("showRewardedVideo"));
		assertEquals(PDSuperSonic.ADREADY_PENDING, nm.JAVA_SUPERSONIC_IsAdReady());
		idle();
		assertEquals(PDSuperSonic.ADREADY_YES, nm.JAVA_SUPERSONIC_IsAdReady());
		assertTrue(agent.contains("initRewardedVideo supersonic0001 u7"));
		assertTrue(agent.contains("initOfferwall supersonic0001 u7"));
		assertEquals("u7", SupersonicConfig.getConfigObj().getRewardedVideoCustomParams().get("Pid"));
		assertEquals("u7", SupersonicConfig.getConfigObj().getOfferwallCustomParams().get("Pid"));
		// With nothing showing, finished reads 1; a show drops it to 0 until the close callback
		// runs.
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		nm.JAVA_SUPERSONIC_ShowAd(0);
		assertEquals(0, nm.JAVA_SUPERSONIC_IsAdFinished());
		idle();
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		assertEquals(PDSuperSonic.ADREADY_YES, nm.JAVA_SUPERSONIC_IsAdReady());
		nm.JAVA_SUPERSONIC_ShowOfferWall();
		assertEquals(0, nm.JAVA_SUPERSONIC_IsAdFinished());
		idle();
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		// After the offerwall closes, the Tapjoy and TrialPay finished flags read 0.
		assertEquals(0, nm.JAVA_Tapjoy_IsAdFinished());
		assertEquals(0, nm.JAVA_TRIALPAY_IsAdFinished());
		nm.JAVA_SUPERSONIC_Init("u8");
		idle();
		// Reinitialising releases the old agent immediately before initialising the new one.
		assertEquals(agent.indexOf("release") + 1, agent.indexOf("initRewardedVideo supersonic0001 u8"));
		nm.JAVA_SUPERSONIC_ShowAd(0);
		idle();
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		nm.JAVA_SUPERSONIC_Init("u9");
		nm.JAVA_SUPERSONIC_ShowOfferWall(); // the new agent's offerwall isn't ready: the show fails
		idle();
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		nm.JAVA_SUPERSONIC_Init("u10");
		nm.JAVA_SUPERSONIC_ShowAd(0); // nor is its video
		idle();
		assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
		// After the failed shows for the newest agent, readiness reads FAILED.
		assertEquals(PDSuperSonic.ADREADY_FAILED, nm.JAVA_SUPERSONIC_IsAdReady());
		game.pause();
		// The game's pause is the last call the agent receives.
		assertEquals("onPause", agent.get(agent.size() - 1));
	}

	/**
	 * Polls for up to 250 × 20 ms = 5 s, idling the looper each round so that stop callbacks run,
	 * then fails if the mission is still running.
	 */
	static void waitStopped(TinyLoot t) throws InterruptedException {
		for (int i = 0; i < 250 && t.isMissionRunning(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertFalse(t.isMissionRunning());
	}

	@Test
	public void tinyLootMissionRunsForItsDelay() throws Exception {
		TinyLoot t = TinyLoot.getInstance();
		// The first recorded call is init with the API and app keys.
		assertEquals("init tinylootapi0001 tinylootapp0001", t.getCalls().get(0));
		waitStopped(t); // the start's ping
		// A session ping starts a mission when none is running, and its stop follows 300 ms after
		// the latest ping.
		nm.JAVA_NotifySessionIsActive();
		assertTrue(t.isMissionRunning());
		Thread.sleep(200);
		nm.JAVA_NotifySessionIsActive(); // the stop moves to 300 ms after this ping
		Thread.sleep(200);
		idle();
		// This is 400 ms after the start but only 200 ms after the last ping, so the mission is
		// still running.
		assertTrue(t.isMissionRunning());
		waitStopped(t);
		// Pausing stops the mission, and resuming starts a new one.
		game.pause();
		assertEquals("stopMission", t.getCalls().get(t.getCalls().size() - 1));
		game.resume();
		assertTrue(t.isMissionRunning());
	}
}
