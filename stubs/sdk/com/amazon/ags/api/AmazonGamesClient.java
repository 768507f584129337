// Stand-in for the vendor's game services SDK: the client. initialize() gets the service ready only when the app's
// assets hold api_key.txt; then the local test player (PlayerClient.LOCAL_PLAYER) is signed in on this device.
// The sign-in page, achievement updates and overlays, release() and shutdown() are recorded in the static fields.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AmazonGamesClient {

	/** The local test player's session on this device. */
	public static boolean signedIn;
	public static int signInPagesShown;
	public static int achievementsOverlaysShown;
	public static int releases;
	public static int shutdowns;
	/** achievement id -> last percentage sent. */
	public static final Map<String, Float> achievementProgress = new HashMap<String, Float>();

	private final PlayerClient playerClient = new PlayerClient();
	private final AchievementsClient achievementsClient = new AchievementsClient();

	private AmazonGamesClient() {
	}

	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		Runnable answer;
		try {
			activity.getAssets().open("api_key.txt").close();
			answer = new Runnable() {
				public void run() {
					signedIn = true;
					callback.onServiceReady(new AmazonGamesClient());
				}
			};
		} catch (IOException e) {
			answer = new Runnable() {
				public void run() {
					callback.onServiceNotReady(AmazonGamesStatus.CANNOT_AUTHORIZE);
				}
			};
		}
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static void release() {
		releases++;
	}

	public static void shutdown() {
		shutdowns++;
		signedIn = false;
	}

	public PlayerClient getPlayerClient() {
		return playerClient;
	}

	public AchievementsClient getAchievementsClient() {
		return achievementsClient;
	}

	public void showSignInPage() {
		signInPagesShown++;
		signedIn = true;
	}

	public static void reset() {
		signedIn = false;
		signInPagesShown = 0;
		achievementsOverlaysShown = 0;
		releases = 0;
		shutdowns = 0;
		achievementProgress.clear();
	}
}
