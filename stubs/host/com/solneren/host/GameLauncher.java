// The start: launches PDMainActivity under Robolectric (the Android host) and does the host's part
// only: the activity lifecycle, and the GL thread's calls to PDRenderer, which Robolectric never
// makes. Prints what reached the engine stand-in. Run: mvn test -Dtest=GameLauncher
package com.solneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

	/** Starts the game, renders a few frames on a screen of the given size and pauses it. */
	public static ActivityController<PDMainActivity> start(int width, int height, int frames) {
		ActivityController<PDMainActivity> game = Robolectric.buildActivity(PDMainActivity.class).create().start().resume().visible();
		startServices();
		PDRenderer renderer = game.get().getSurfaceView().mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		for (int i = 0; i < frames; i++) {
			renderer.onDrawFrame(null);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	/** Creates the game's own services that it asked to start, as the system would. */
	@SuppressWarnings("unchecked")
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // bound through the host (PlayBilling)
			}
			try {
				Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void run() {
		start(1280, 720, 3).pause().stop().destroy();
		synchronized (ShadowPDNativeMethods.calls) {
			for (Object[] call : ShadowPDNativeMethods.calls) {
				StringBuilder line = new StringBuilder("engine: ").append(call[0]);
				for (int i = 1; i < call.length; i++) {
					line.append(i == 1 ? " " : ", ").append(call[i]);
				}
				System.out.println(line);
			}
		}
	}
}
