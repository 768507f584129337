// Stand-in for Google Play services' Api: names an API added to a GoogleApiClient (Games.API, Drive.API).
package com.google.android.gms.common.api;

public final class Api
{
	private final String mName;

	public Api(String name)
	{
		mName = name;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
