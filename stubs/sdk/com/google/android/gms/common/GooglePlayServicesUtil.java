// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog, and the one reset() of the
// whole Play services stand-in family (client switch, games store, advertising id, push tokens).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	/** A plain dialog naming the error, with one OK button. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity)
			.setMessage("Google Play services error " + errorCode)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	/** Clears the static state of every Play services stand-in; the host calls it before each test. */
	public static void reset()
	{
		GoogleApiClient.clearState();
		Games.clearState();
		AdvertisingIdClient.clearState();
		GoogleCloudMessaging.clearState();
	}
}
