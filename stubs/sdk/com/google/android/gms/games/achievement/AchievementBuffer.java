// Stand-in for Google Play Games' AchievementBuffer: the achievements of one load.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements)
	{
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public int getCount()
	{
		return mAchievements.size();
	}

	public Achievement get(int position)
	{
		return mAchievements.get(position);
	}
}
