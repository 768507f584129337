// Stand-in for Google Play Games' Achievements API (reached through Games.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * The real interface also has increment, reveal and other methods.
 */
public interface Achievements
{
	interface LoadAchievementsResult extends Result
	{
		AchievementBuffer getAchievements();

		void release();
	}

	PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);

	void unlock(GoogleApiClient apiClient, String id);

	Intent getAchievementsIntent(GoogleApiClient apiClient);
}
