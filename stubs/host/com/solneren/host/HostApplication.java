// The host's application under Robolectric (robolectric.properties names it). It does the device's
// part that Robolectric leaves to the test: Google Play's billing service, a separate app on a device,
// is made bindable before the game starts; media players behave as a device's do (any source plays,
// a call in the wrong state reports an error instead of failing), and background tasks run at once.
package com.solneren.host;

import android.app.Application;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		PlayBilling.install(this);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}
}
