/*
 * Checks Google Play Games sign-in through GameClientManagerGoogle. The login state lives under
 * "GameCenterLogin" in the "com.solneren.android" preferences, which JAVA_StoreValue and
 * JAVA_GetValue also read and write. start() seeds that state before launching, and stop() tears
 * the game down and reads what was stored. GoogleApiClient.failNextConnect makes the next
 * connection fail with the given code, with or without a resolution.
 */
package com.solneren.android.core;

import static com.google.android.gms.common.ConnectionResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.solneren.host.GameLauncher;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
	ActivityController<PDMainActivity> game;
	PDNativeMethods n;

	/**
	 * The same preferences file the game keeps GameCenterLogin in.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.solneren.android", 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	PDMainActivity start(String login) {
		// commit() writes at once, so the launch sees the seeded state.
		prefs().edit().putString("GameCenterLogin", login).commit();
		game = GameLauncher.start(1280, 720, 1);
		n = game.get().getNativeMethods();
		return game.get();
	}

	String stop() {
		game.pause().stop().destroy();
		return prefs().getString("GameCenterLogin", null);
	}

	IntentForResult started() {
		return shadowOf(game.get()).getNextStartedActivityForResult();
	}

	@Test
	public void startSignsInLoadsPlayerAndStoresSignedIn() {
		start("");
		assertEquals(1, n.JAVA_GameCenterIsAvailable());
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
		assertEquals("test.player@example.com", n.JAVA_GameCenterGetId());
		// A successful sign-in also loads the 4 achievements.
		assertEquals(4, game.get().GetGameClientManagerGoogle().GetAchievements().size());
		assertEquals("SignedIn", stop());
	}

	@Test
	public void loginStateTable() {
		// stored state -> connected at start, popup allowed, state stored at stop
		Object[][] rows = { { "", 1, true, "SignedIn" }, { "SignedIn", 1, false, "SignedIn" },
				{ "SignedOut", 0, false, "SignedOut" }, { "Cancelled", 0, false, "SignedOut" } };
		// For example, "Cancelled" starts without connecting and without the popup, and stop()
		// turns it into "SignedOut".
		for (Object[] r : rows) {
			start((String) r[0]);
			assertEquals(r[1], n.JAVA_GameCenterIsLoggedIn());
			assertEquals(r[2], game.get().GetGameClientManagerGoogle().mAllowAccountChooserPopup);
			assertEquals(r[3], stop());
		}
		// a failed first sign-in keeps "", a failed silent one stores SignedOut and shows nothing
		GoogleApiClient.failNextConnect(SIGN_IN_REQUIRED, true);
		start("");
		assertEquals(ACTION_SIGN_IN, started().intent.getAction());
		assertEquals("", stop());
		GoogleApiClient.failNextConnect(SIGN_IN_REQUIRED, true);
		start("SignedIn");
		assertNull(started());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("SignedOut", stop());
	}

	@Test
	public void startupLoginAndPlayerLogin() {
		start("SignedOut");
		// StartupLogin keeps to a stored "SignedOut". Once "SignedIn" is stored, it connects.
		n.JAVA_GameCenterStartupLogin();
		idle();
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		n.JAVA_StoreValue("GameCenterLogin", "SignedIn");
		n.JAVA_GameCenterStartupLogin();
		idle();
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
		// A disconnect shows as logged out, and an explicit JAVA_GameCenterLogin connects again.
		game.get().GetGameClientManagerGoogle().GetGoogleApiClient().disconnect();
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		n.JAVA_GameCenterLogin();
		idle();
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
		assertEquals("test.player@example.com", n.JAVA_GameCenterGetId());
	}

	@Test
	public void submitUnlocksOnlyKnownLockedAtFull() {
		start("");
		// Nothing is unlocked for 99.9, for an unknown id or for achievement_welcome. Only
		// achievement_first_level at 100 sends an unlock.
		n.JAVA_GameCenterSubmitAchievement("achievement_first_level", 99.9f);
		n.JAVA_GameCenterSubmitAchievement("achievement_unknown", 100f);
		n.JAVA_GameCenterSubmitAchievement("achievement_welcome", 100f);
		assertTrue(Games.getUnlockRequests().isEmpty());
		n.JAVA_GameCenterSubmitAchievement("achievement_first_level", 100f);
		assertEquals(Arrays.asList("achievement_first_level"), Games.getUnlockRequests());
	}

	@Test
	public void showAchievementsAndReconnectRequired() {
		start("");
		// The achievements screen uses request code 0. A RECONNECT_REQUIRED result logs the player
		// out and stores "SignedOut".
		n.JAVA_GameCenterShowAchievements();
		IntentForResult r = started();
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, r.intent.getAction());
		assertEquals(0, r.requestCode);
		shadowOf(game.get()).receiveResult(r.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		assertEquals("SignedOut", n.JAVA_GetValue("GameCenterLogin"));
	}

	@Test
	public void failureWithResolutionStartsItAndOkReconnects() {
		GoogleApiClient.failNextConnect(SIGN_IN_REQUIRED, true);
		start("");
		// A failure with a resolution starts it under request code 1001. StartupLogin does nothing
		// until RESULT_OK comes back for it, which reconnects.
		IntentForResult r = started();
		assertEquals(ACTION_SIGN_IN, r.intent.getAction());
		assertEquals(1001, r.requestCode);
		n.JAVA_GameCenterStartupLogin(); // nothing while resolving
		idle();
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		shadowOf(game.get()).receiveResult(r.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
	}

	@Test
	public void failureWithoutResolutionShowsDialogUntilDismissed() {
		GoogleApiClient.failNextConnect(SERVICE_MISSING, false);
		start("");
		// A failure without a resolution shows an error dialog instead of an activity. Startup
		// login stays blocked until the dialog is dismissed.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNull(started());
		n.JAVA_GameCenterStartupLogin();
		idle();
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		d.dismiss();
		idle();
		n.JAVA_GameCenterStartupLogin();
		idle();
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
	}

	@Test
	public void cancelOfUnusedRequestStoresCancelled() {
		start("");
		// For request code 1002, RESULT_OK leaves the stored state alone, while RESULT_CANCELED
		// stores "Cancelled".
		game.get().onActivityResult(1002, Activity.RESULT_OK, null);
		assertEquals("", n.JAVA_GetValue("GameCenterLogin"));
		game.get().onActivityResult(1002, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", n.JAVA_GetValue("GameCenterLogin"));
	}
}
