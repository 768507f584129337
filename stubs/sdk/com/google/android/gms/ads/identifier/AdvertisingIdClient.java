// Stand-in for Google Play services' AdvertisingIdClient: a random advertising id per install, kept in
// memory; a test switch makes the lookup throw.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static final class Info
	{
		private final String mId;

		private Info(String id)
		{
			mId = id;
		}

		public String getId()
		{
			return mId;
		}
	}

	private static String sId;
	private static Exception sLookupFailure;

	private AdvertisingIdClient()
	{
	}

	public static synchronized Info getAdvertisingIdInfo(Context context)
		throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		if (sLookupFailure instanceof IOException)
			throw (IOException) sLookupFailure;
		if (sLookupFailure instanceof GooglePlayServicesNotAvailableException)
			throw (GooglePlayServicesNotAvailableException) sLookupFailure;
		if (sLookupFailure instanceof GooglePlayServicesRepairableException)
			throw (GooglePlayServicesRepairableException) sLookupFailure;
		if (sId == null)
			sId = UUID.randomUUID().toString();
		return new Info(sId);
	}

	/**
	 * Test switch: every lookup throws this exception (an IOException, GooglePlayServicesNotAvailableException
	 * or GooglePlayServicesRepairableException) until it is set to null or reset.
	 */
	public static synchronized void setLookupFailure(Exception failure)
	{
		if (failure != null && !(failure instanceof IOException)
			&& !(failure instanceof GooglePlayServicesNotAvailableException)
			&& !(failure instanceof GooglePlayServicesRepairableException))
			throw new IllegalArgumentException("getAdvertisingIdInfo cannot throw " + failure);
		sLookupFailure = failure;
	}

	/** Part of GooglePlayServicesUtil.reset(): a new advertising id is drawn next time. */
	public static synchronized void clearState()
	{
		sId = null;
		sLookupFailure = null;
	}
}
