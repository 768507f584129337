// Stand-in for Google Play Games' Games entry point: the signed-in test player's account name and the
// achievements store, both read from standins/play_games_achievements.json and kept in memory.
// Calls with a client that is not connected throw IllegalStateException, as the real client does.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final com.google.android.gms.games.achievement.Achievements Achievements = new AchievementsApi();

	/** Action of the intent getAchievementsIntent returns (the host answers it). */
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private static final String DATA_FILE = "standins/play_games_achievements.json";

	private static String sAccountName;
	/** Achievements by id in file order; null until the data file is read. */
	private static Map<String, Achievement> sAchievements;
	private static final List<String> sUnlockRequests = new ArrayList<String>();

	private Games()
	{
	}

	public static String getCurrentAccountName(GoogleApiClient apiClient)
	{
		checkConnected(apiClient);
		synchronized (Games.class)
		{
			readDataFile();
			return sAccountName;
		}
	}

	/** Record for tests: the ids passed to Achievements.unlock, in order. */
	public static synchronized List<String> getUnlockRequests()
	{
		return new ArrayList<String>(sUnlockRequests);
	}

	/** Part of GooglePlayServicesUtil.reset(): the next use reads the data file again. */
	public static synchronized void clearState()
	{
		sAccountName = null;
		sAchievements = null;
		sUnlockRequests.clear();
	}

	private static void checkConnected(GoogleApiClient apiClient)
	{
		if (!apiClient.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	private static void readDataFile()
	{
		if (sAchievements != null)
			return;
		try
		{
			JSONObject root = new JSONObject(readResource(DATA_FILE));
			Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
			JSONArray list = root.getJSONArray("achievements");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject a = list.getJSONObject(i);
				String id = a.getString("id");
				int type = a.getString("type").equals("incremental") ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
				achievements.put(id, new Achievement(id, a.getString("name"), type, parseState(a.getString("state")), a.optInt("steps", 0)));
			}
			sAccountName = root.getString("accountName");
			sAchievements = achievements;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
		}
	}

	private static int parseState(String state)
	{
		if (state.equals("unlocked"))
			return Achievement.STATE_UNLOCKED;
		if (state.equals("hidden"))
			return Achievement.STATE_HIDDEN;
		return Achievement.STATE_REVEALED;
	}

	private static String readResource(String name)
	{
		InputStream in = Games.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
			throw new IllegalStateException(name + " is not on the class path");
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read " + name, e);
		}
	}

	private static synchronized List<Achievement> snapshot()
	{
		readDataFile();
		return new ArrayList<Achievement>(sAchievements.values());
	}

	/** Standard achievements become unlocked; incremental ones cannot be unlocked directly and stay as they are. */
	private static synchronized void unlockInStore(String id)
	{
		readDataFile();
		sUnlockRequests.add(id);
		Achievement a = sAchievements.get(id);
		if (a != null && a.getType() == Achievement.TYPE_STANDARD)
			sAchievements.put(id, new Achievement(id, a.getName(), a.getType(), Achievement.STATE_UNLOCKED, a.getCurrentSteps()));
	}

	private static final class AchievementsApi implements com.google.android.gms.games.achievement.Achievements
	{
		@Override
		public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload)
		{
			// forceReload is ignored, and every load returns the in-memory store as it stands. The
			// real API uses true to drop locally cached data and fetch fresh data from the server.
			checkConnected(apiClient);
			LoadAchievementsResult result = new LoadResult(new AchievementBuffer(snapshot()));
			return new PendingResult<LoadAchievementsResult>(result);
		}

		@Override
		public void unlock(GoogleApiClient apiClient, String id)
		{
			checkConnected(apiClient);
			unlockInStore(id);
		}

		@Override
		public Intent getAchievementsIntent(GoogleApiClient apiClient)
		{
			checkConnected(apiClient);
			// This returns a bare intent with this stub's own action, not one that opens the Play
			// Games achievements screen.
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}
	}

	private static final class LoadResult implements com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult
	{
		private AchievementBuffer mBuffer;

		LoadResult(AchievementBuffer buffer)
		{
			mBuffer = buffer;
		}

		@Override
		public Status getStatus()
		{
			// This always reports STATUS_OK, while a real load can also report failure codes.
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		@Override
		public AchievementBuffer getAchievements()
		{
			return mBuffer;
		}

		@Override
		public void release()
		{
			mBuffer = null;
		}
	}
}
