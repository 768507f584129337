/*
 * Launches PDMainActivity through GameLauncher and drives its native-method bridge: device ids,
 * system facts, network, stored values, files, input, surfaces, reboot, long pauses and exit. Each
 * test checks return values and the engine callbacks recorded by ShadowPDNativeMethods. There,
 * calls(name) lists the argument arrays recorded for one callback, last(name) gives the newest one
 * or null, and params sets launch properties. The static calls list holds every recorded call,
 * with the callback name at index 0.
 */
package com.solneren.android.core;

import static android.view.KeyEvent.*;
import static com.solneren.host.ShadowPDNativeMethods.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solneren.host.GameLauncher;
import java.io.*;
import java.security.Permission;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Launches a 1280×720 game and returns its native methods. Each call is a fresh launch, which
	 * the persistence checks rely on.
	 */
	static PDNativeMethods start() {
		return GameLauncher.start(1280, 720, 1).get().getNativeMethods();
	}

	/**
	 * The advertising id can arrive after the call returns, so this polls up to 200 times at 10 ms
	 * (about 2 s) for the wanted value. It then returns the current value, so a timeout shows up
	 * as a readable assertEquals mismatch.
	 */
	static String fa(PDNativeMethods n, String want) throws Exception {
		for (int i = 0; i < 200 && !want.equals(n.JAVA_GetDeviceIdFa()); i++) Thread.sleep(10);
		return n.JAVA_GetDeviceIdFa();
	}

	@Test
	public void deviceIdsKeptAcrossStarts() throws Exception {
		// Fixes ANDROID_ID to "a1" so the fallback value is known.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
		synchronized (AdvertisingIdClient.class) { // the advertising id lookup waits: ANDROID_ID stands in
			assertEquals("a1", new PDIdentity(RuntimeEnvironment.getApplication()).aIdfa());
		}
		PDNativeMethods n = start();
		String id = n.JAVA_GetDeviceId(), ad = AdvertisingIdClient.getAdvertisingIdInfo(null).getId();
		// The generated device id is 36 characters long, and on a first launch the Fv id equals
		// it.
		assertEquals(36, id.length());
		assertEquals(id, n.JAVA_GetDeviceIdFv());
		assertEquals("a1", n.JAVA_GetDeviceAndroidId());
		assertEquals(ad, fa(n, ad));
		// With the advertising lookup now failing, the next launch must keep the stored device id
		// and fall back to ANDROID_ID for the Fa id.
		AdvertisingIdClient.setLookupFailure(new IOException());
		n = start();
		assertEquals(id, n.JAVA_GetDeviceId());
		assertEquals("a1", fa(n, "a1"));
		// An id set through JAVA_SetDeviceId persists into the next launch's Fv id.
		n.JAVA_SetDeviceId("dev-7");
		assertEquals("dev-7", start().JAVA_GetDeviceIdFv());
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void systemFacts() {
		PDNativeMethods n = start();
		assertEquals(0, n.JAVA_GetAndroidPlatform());
		// JAVA_GetSysString indexes 0 to 3 give the model, brand, OS release and locale tag, in
		// that order.
		assertArrayEquals(new String[] { Build.MODEL, Build.BRAND, Build.VERSION.RELEASE, "fr-CA" },
				new String[] { n.JAVA_GetSysString(0), n.JAVA_GetSysString(1), n.JAVA_GetSysString(2), n.JAVA_GetSysString(3) });
		assertEquals("CA", n.JAVA_GetCountryCode());
		assertEquals("CAD", n.JAVA_GetCurrencyCode());
		// GetDirs answers through the JNISaveDirs callback, not its return value: 1, the external
		// storage path, the files dir and the package name.
		n.JAVA_GetDirs();
		PDMainActivity a = PDMainActivity.getPDMainActivity();
		assertArrayEquals(new Object[] { 1, Environment.getExternalStorageDirectory().getAbsolutePath(),
				a.getFilesDir().getAbsolutePath(), "com.solneren.android" }, last("JNISaveDirs"));
		// The millisecond timer starts at 0 and follows Robolectric's SystemClock, so a 2500 ms
		// sleep reads back exactly 2500.
		assertEquals(0, n.JAVA_GetMSTimer());
		SystemClock.sleep(2500);
		assertEquals(2500, n.JAVA_GetMSTimer());
		// Unix time is whole seconds with the milliseconds dropped: 1700000000900 ms gives
		// 1700000000.
		SystemClock.setCurrentTimeMillis(1700000000900L);
		assertEquals(1700000000, n.JAVA_GetUnixTime());
		assertTrue(n.JAVA_GetPhysMem() > 0);
		// Without intent data the launch URI is empty. A VIEW intent's data string comes back
		// unchanged.
		assertEquals("", n.JAVA_GetLaunchUri());
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"));
		assertEquals("game://level/3", Robolectric.buildActivity(PDMainActivity.class, i).create().get().getNativeMethods().JAVA_GetLaunchUri());
	}

	@Test
	public void network() {
		PDNativeMethods n = start();
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// By default Robolectric reports an active connection that is not Wi-Fi.
		assertEquals(1, n.JAVA_GetNetworkReachable());
		assertEquals(0, n.JAVA_NetworkIsWifi());
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertEquals(1, n.JAVA_NetworkIsWifi());
		// With no active network, reachability drops to 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, n.JAVA_GetNetworkReachable());
	}

	@Test
	public void storedValues() {
		PDNativeMethods n = start();
		n.JAVA_StoreValue("best", "42");
		assertEquals("42", n.JAVA_GetValue("best"));
		// An unknown key reads as an empty string, not null.
		assertEquals("", n.JAVA_GetValue("none"));
	}

	@Test
	public void files() throws Exception {
		PDNativeMethods n = start();
		PDMainActivity a = PDMainActivity.getPDMainActivity();
		// The missing asset produces no callback, so only one JNIFileOpenAssetCallback is
		// recorded.
		n.JAVA_FileOpenAsset("placeholder.txt");
		n.JAVA_FileOpenAsset("missing.txt");
		assertEquals(1, calls("JNIFileOpenAssetCallback").size());
		// The callback passes a file descriptor, an offset and a length. Reading that slice must
		// give the asset's exact bytes.
		Object[] c = last("JNIFileOpenAssetCallback");
		FileInputStream in = new FileInputStream((FileDescriptor) c[0]);
		in.getChannel().position((Integer) c[1]);
		byte[] b = new byte[(Integer) c[2]];
		new DataInputStream(in).readFully(b);
		assertArrayEquals(a.getAssets().open("placeholder.txt").readAllBytes(), b);

		File d = a.getFilesDir(), z = new File(d, "z.sav");
		n.JAVA_CreateDirectory("saves");
		n.JAVA_CreateDirectory("saves/c");
		new File(d, "saves/a.sav").createNewFile();
		new File(d, "saves/c/d.sav").createNewFile();
		z.createNewFile();
		// The count is recursive and includes directories: saves, a.sav, c, d.sav and z.sav make
		// 5. Each directory's name comes before its contents, and bare names are reported, not
		// paths.
		assertEquals(5, n.JAVA_FileGetFiles());
		assertEquals("[[saves], [a.sav], [c], [d.sav], [z.sav]]", Arrays.deepToString(calls("JNISaveFileName").toArray()));
		// JAVA_DeleteFile takes the full path, and the next listing counts 4.
		n.JAVA_DeleteFile(z.getPath());
		assertFalse(z.exists());
		assertEquals(4, n.JAVA_FileGetFiles());
	}

	/**
	 * Sends one MotionEvent with a pointer per id at x = id×10 and y = id, so each reported row
	 * shows which pointer it came from; for example, id 3 gives (30, 3).
	 */
	static void touch(View v, int action, int... ids) {
		MotionEvent.PointerCoords[] p = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			p[i] = new MotionEvent.PointerCoords();
			p[i].x = ids[i] * 10;
			p[i].y = ids[i];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, p, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesKeysAndBack() {
		start();
		PDMainActivity a = PDMainActivity.getPDMainActivity();
		View v = a.getSurfaceView();
		touch(v, MotionEvent.ACTION_DOWN, 3);
		// The pointer index 1 sits in the bits from 8 up, so this marks the second pointer (id 5)
		// as the one going down.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 3, 5);
		touch(v, MotionEvent.ACTION_POINTER_UP, 3, 5);
		touch(v, MotionEvent.ACTION_UP, 5);
		// Each event reports one [index, id, x, y] row per pointer, then a [-1, count, 0, 0] row.
		// POINTER_UP still lists both pointers with count 2. ACTION_UP sends only the closing row,
		// with count 0.
		assertEquals("[[0, 3, 30.0, 3.0], [-1, 1, 0.0, 0.0], [0, 3, 30.0, 3.0], [1, 5, 50.0, 5.0], [-1, 2, 0.0, 0.0], "
				+ "[0, 3, 30.0, 3.0], [1, 5, 50.0, 5.0], [-1, 2, 0.0, 0.0], [-1, 0, 0.0, 0.0]]",
				Arrays.deepToString(calls("JNISetPointer").toArray()));

		int[] keys = { KEYCODE_A, KEYCODE_Z, KEYCODE_0, KEYCODE_9, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN,
				KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DEL, KEYCODE_SPACE, KEYCODE_BACK };
		int[] ordinals = { 14, 39, 40, 49, 4, 6, 8, 10, 54 };
		for (int k : keys) {
			a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, k));
			a.dispatchKeyEvent(new KeyEvent(ACTION_UP, k));
		}
		// The 11 keys give 18 input events, nine down/up pairs. Each pair carries its ordinal from
		// ordinals, with 1 for down and 0 for up; for example, A gives 14 and Z 39.
		List<Object[]> got = calls("JNIInputEvent");
		assertEquals(18, got.size());
		for (int i = 0; i < 18; i++) {
			assertArrayEquals(new Object[] { ordinals[i / 2], 1f - i % 2, 0f }, got.get(i));
		}
		// BACK reaches the engine once, as JNIPressBackButton, although it was pressed down and
		// up.
		assertEquals(1, calls("JNIPressBackButton").size());
	}

	@Test
	public void surfacesAndFrames() {
		// Launching with 3 frames records one nativeInit and three nativeRender calls.
		PDRenderer r = GameLauncher.start(800, 480, 3).get().getSurfaceView().mRenderer;
		assertEquals(1, calls("nativeInit").size());
		assertEquals(3, calls("nativeRender").size());
		// After a new surface and a portrait resize, the last two recorded calls are nativeResize
		// with 480×800, then JNIConfigurationChanged.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 480, 800);
		assertArrayEquals(new Object[] { "nativeResize", 480, 800 }, calls.get(calls.size() - 2));
		assertEquals("JNIConfigurationChanged", calls.get(calls.size() - 1)[0]);
		// A second launch in the same process leaves nativeInit at one; by now nativeReInit has
		// been recorded twice.
		GameLauncher.start(800, 480, 0);
		assertEquals(1, calls("nativeInit").size());
		assertEquals(2, calls("nativeReInit").size());
	}

	/** Draws a frame with System.exit intercepted; answers whether the frame ended the process. */
	static boolean frameExits(ActivityController<PDMainActivity> g) {
		boolean[] exit = { false };
		// Every other permission check passes. checkExit records whether the status was 0 and
		// throws, so the test process keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status == 0;
				throw new SecurityException();
			}
		});
		try {
			g.get().getSurfaceView().mRenderer.onDrawFrame(null);
		} finally {
			// Removed in finally so later code runs without this manager even when the frame
			// throws.
			System.setSecurityManager(null);
		}
		return exit[0];
	}

	/**
	 * Returns the intent of the next scheduled alarm's PendingIntent, or null when no alarm is
	 * pending.
	 */
	static Intent relaunch() {
		ShadowAlarmManager.ScheduledAlarm s = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		return s == null ? null : shadowOf(s.operation).getSavedIntent();
	}

	@Test
	public void rebootRelaunches() {
		ActivityController<PDMainActivity> g = GameLauncher.start(1280, 720, 1);
		// Reboot schedules nothing at once. The next frame exits with status 0 and leaves an alarm
		// that relaunches PDMainActivity with ACTION_MAIN.
		g.get().getNativeMethods().JAVA_Reboot();
		assertNull(relaunch());
		assertTrue(frameExits(g));
		Intent i = relaunch();
		assertEquals(Intent.ACTION_MAIN, i.getAction());
		assertEquals(PDMainActivity.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void longPauseRestarts() {
		// LONGPAUSE is read as seconds; here 60.
		params.setProperty("LONGPAUSE", "60");
		ActivityController<PDMainActivity> g = GameLauncher.start(1280, 720, 1);
		PDNativeMethods n = g.get().getNativeMethods();
		n.JAVA_SUPERSONIC_Init("u1");
		// Lets the posted Supersonic init run before the ad is shown.
		shadowOf(Looper.getMainLooper()).idle();
		n.JAVA_SUPERSONIC_ShowAd(0);
		g.pause();
		// Neither the 90 s pause during the ad nor the later pause of exactly 60000 ms makes the
		// next frame exit.
		SystemClock.sleep(90000);
		shadowOf(Looper.getMainLooper()).idle();
		g.resume();
		g.pause();
		SystemClock.sleep(60000);
		g.resume();
		assertFalse(frameExits(g));
		g.pause();
		// One millisecond past the limit, the next frame exits and a relaunch alarm is pending.
		SystemClock.sleep(60001);
		g.resume();
		assertTrue(frameExits(g));
		assertNotNull(relaunch());
	}

	@Test
	public void exitFinishes() {
		// Both quit paths finish the activity, each checked on a fresh launch.
		start().JAVA_ExitRequested();
		assertTrue(PDMainActivity.getPDMainActivity().isFinishing());
		start().JAVA_ANDROID_Quit();
		assertTrue(PDMainActivity.getPDMainActivity().isFinishing());
	}
}
