// Stand-in for Google Play services' ConnectionResult: the outcome of a failed GoogleApiClient.connect().
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult
{
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	/** Action of the sign-in screen that a resolution starts (the host answers it). */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int mErrorCode;
	private final boolean mHasResolution;

	public ConnectionResult(int errorCode, boolean hasResolution)
	{
		mErrorCode = errorCode;
		mHasResolution = hasResolution;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}

	public boolean hasResolution()
	{
		return mHasResolution;
	}

	/** Starts the sign-in screen for a result; does nothing when there is no resolution. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (!mHasResolution)
			return;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}
}
