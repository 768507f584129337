// Stand-in for Google Play Games' Achievement: one achievement of the signed-in player, as loaded.
package com.google.android.gms.games.achievement;

/**
 * This is built by its public constructor, while in Play Games Achievement is an interface that
 * the library implements.
 */
public final class Achievement
{
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mId;
	private final String mName;
	private final int mType;
	private final int mState;
	private final int mCurrentSteps;

	public Achievement(String id, String name, int type, int state, int currentSteps)
	{
		mId = id;
		mName = name;
		mType = type;
		mState = state;
		mCurrentSteps = currentSteps;
	}

	public String getAchievementId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public int getType()
	{
		return mType;
	}

	public int getState()
	{
		return mState;
	}

	public int getCurrentSteps()
	{
		return mCurrentSteps;
	}
}
