// The host's application under Robolectric (robolectric.properties names it). It does the device's
// part that Robolectric leaves to the test: Google Play's billing service, a separate app on a device,
// is made bindable before the game starts; media players behave as a device's do (any source plays,
// a call in the wrong state reports an error instead of failing), background tasks run at once, the
// networks carry their type names ("WIFI", "MOBILE") and the device has an ANDROID_ID of its own.
package com.solneren.host;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		PlayBilling.install(this);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (NetworkInfo network : getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
		}
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
	}
}
