// Stand-in for Google Play services' GoogleApiClient: connect() signs in the one local test player and
// calls back on the main looper; a test switch makes the next connect fail.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context)
		{
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mCallbacks, mFailedListeners);
		}
	}

	/** The failure the next connect() of any client reports, or null to sign in. */
	private static ConnectionResult sNextConnectFailure;

	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private boolean mConnected;
	private boolean mConnecting;
	/** Counts connect/disconnect calls, so a disconnect drops the callback of an earlier connect. */
	private int mAttempt;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners)
	{
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	/** Test switch: the next connect() fails with this error code, with or without a resolution. */
	public static synchronized void failNextConnect(int errorCode, boolean hasResolution)
	{
		sNextConnectFailure = new ConnectionResult(errorCode, hasResolution);
	}

	/** Part of GooglePlayServicesUtil.reset(). */
	public static synchronized void clearState()
	{
		sNextConnectFailure = null;
	}

	private static synchronized ConnectionResult takeNextConnectFailure()
	{
		ConnectionResult failure = sNextConnectFailure;
		sNextConnectFailure = null;
		return failure;
	}

	/** Does nothing while connected or connecting; otherwise the outcome is posted to the main looper. */
	public void connect()
	{
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		final int attempt = ++mAttempt;
		final ConnectionResult failure = takeNextConnectFailure();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (attempt != mAttempt || !mConnecting)
					return;
				mConnecting = false;
				if (failure != null)
				{
					for (OnConnectionFailedListener listener : mFailedListeners)
						listener.onConnectionFailed(failure);
				}
				else
				{
					mConnected = true;
					for (ConnectionCallbacks callbacks : mCallbacks)
						callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		mAttempt++;
		mConnected = false;
		mConnecting = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}
}
