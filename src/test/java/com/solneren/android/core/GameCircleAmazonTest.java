/*
 * Checks the Amazon GameCircle handling in PDMainActivity by reading the static counters and
 * records on AmazonGamesClient: releases, shutdowns, sign-in pages and achievement overlays shown,
 * and achievement progress. One test follows the lifecycle, one the engine's commands. The third
 * removes assets/api_key.txt from the app's package, so GameCircle must report unavailable and let
 * every command pass without reaching the client.
 */
package com.solneren.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.solneren.host.GameLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameCircleAmazonTest {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resumeInitialisesSignsInAndGivesThePlayerId_pauseReleases_destroyShutsDown() {
		// Built step by step instead of through GameLauncher, so the state just after resume can
		// be checked. Until the main looper runs, the player is not logged in and has no id.
		ActivityController<PDMainActivity> game = Robolectric.buildActivity(PDMainActivity.class).create().start().resume();
		PDNativeMethods n = game.get().getNativeMethods();
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
		assertNull(n.JAVA_GameCenterGetId());
		idle();
		assertEquals(1, n.JAVA_GameCenterIsAvailable());
		assertEquals(1, n.JAVA_GameCenterIsLoggedIn());
		assertEquals("test-player-0001", n.JAVA_GameCenterGetId());
		// Pausing releases the client once. Destroying shuts it down once and leaves the player
		// logged out.
		game.pause();
		assertEquals(1, AmazonGamesClient.releases);
		game.stop().destroy();
		assertEquals(1, AmazonGamesClient.shutdowns);
		assertEquals(0, n.JAVA_GameCenterIsLoggedIn());
	}

	@Test
	public void loginShowsTheSignInPageAndAchievementsGoToTheService() {
		PDNativeMethods n = GameLauncher.start(800, 480, 1).get().getNativeMethods();
		// Both login calls show the sign-in page, and the counter adds up across them.
		n.JAVA_GameCenterLogin();
		assertEquals(1, AmazonGamesClient.signInPagesShown);
		n.JAVA_GameCenterStartupLogin();
		assertEquals(2, AmazonGamesClient.signInPagesShown);
		// Progress is passed on as given, a float keyed by achievement id.
		n.JAVA_GameCenterSubmitAchievement("first_win", 50f);
		assertEquals(Collections.singletonMap("first_win", 50f), AmazonGamesClient.achievementProgress);
		n.JAVA_GameCenterShowAchievements();
		assertEquals(1, AmazonGamesClient.achievementsOverlaysShown);
	}

	/** The app's package without assets/api_key.txt: GameCircle is not available and never starts. */
	@Test
	public void withoutTheKeyFileGameCircleIsNotAvailable() throws Exception {
		// Copies the second asset package into a temporary zip, leaving out assets/api_key.txt. It
		// then loads that zip in place of the original while keeping the first package.
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		ApkAssets[] apks = assets.getApkAssets();
		File noKey = File.createTempFile("nokey", ".ap_");
		noKey.deleteOnExit();
		try (ZipFile in = new ZipFile(apks[1].getAssetPath()); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noKey))) {
			for (ZipEntry e : Collections.list(in.entries())) {
				if (!e.getName().equals("assets/api_key.txt")) {
					// The new ZipEntry copies the entry's name and metadata before its bytes are
					// streamed across.
					out.putNextEntry(new ZipEntry(e));
					in.getInputStream(e).transferTo(out);
				}
			}
		}
		assets.setApkAssets(new ApkAssets[] { apks[0], ApkAssets.loadFromPath(noKey.getPath()) }, true);
		try {
			PDMainActivity a = GameLauncher.start(800, 480, 1).get();
			assertEquals(0, a.getNativeMethods().JAVA_GameCenterIsAvailable());
			assertEquals(0, a.getNativeMethods().JAVA_GameCenterIsLoggedIn());
			assertNull(a.GetGameClientManagerAmazon().GetAmazonGamesClient());
			a.getNativeMethods().JAVA_GameCenterStartupLogin();
			a.getNativeMethods().JAVA_GameCenterSubmitAchievement("first_win", 50f);
			a.getNativeMethods().JAVA_GameCenterShowAchievements();
			// None of the three calls reaches the client, so both counters and the progress map
			// stay empty.
			assertEquals(0, AmazonGamesClient.signInPagesShown + AmazonGamesClient.achievementsOverlaysShown);
			assertTrue(AmazonGamesClient.achievementProgress.isEmpty());
		} finally {
			// The original packages go back in finally, so later tests see the key file again.
			assets.setApkAssets(apks, true);
		}
	}
}
