// Stand-in for Google Cloud Messaging: register() hands out a registration token of its own (the sender
// id plus a random part), the same one for the same sender ids until reset; no network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private static final Map<String, String> sTokens = new HashMap<String, String>();

	private GoogleCloudMessaging()
	{
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		String senders = String.join(",", senderIds);
		synchronized (GoogleCloudMessaging.class)
		{
			String token = sTokens.get(senders);
			if (token == null)
			{
				token = senders + ":" + UUID.randomUUID().toString().replace("-", "");
				sTokens.put(senders, token);
			}
			return token;
		}
	}

	/** Record for tests: the token handed out for these sender ids (comma-joined), or null. */
	public static synchronized String getRegisteredToken(String senders)
	{
		return sTokens.get(senders);
	}

	/** Part of GooglePlayServicesUtil.reset(). */
	public static synchronized void clearState()
	{
		sTokens.clear();
	}
}
