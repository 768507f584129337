/*
 * Drives push handling through a started game. It broadcasts RECEIVE intents with extras, then
 * checks three things: what is posted to the NotificationManager, what is queued for the engine's
 * JAVA_GetRemoteNotif getters, and what Helpshift receives. Registration is checked at start,
 * including on a Kindle Fire build that must skip it. Local notifications are checked through the
 * AlarmManager shadow by firing the scheduled alarm's intent by hand.
 */
package com.solneren.android.core;

import static com.solneren.host.ShadowPDNativeMethods.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.helpshift.Helpshift;
import com.solneren.host.GameLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Notification id under which background pushes are posted; the local notification in the
	 * alarm test is posted under id 1 instead.
	 */
	static final int PUSH_ID = 2375234;
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<PDMainActivity> game;
	PDNativeMethods n;

	void start() {
		game = GameLauncher.start(1280, 720, 1);
		n = game.get().getNativeMethods();
	}

	/**
	 * Extras come as key, value pairs, so an odd count throws on the missing value. Idling the
	 * main looper runs the receiver before the caller asserts.
	 */
	void push(String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.solneren.android");
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Null when nothing was posted under that id.
	 */
	Notification posted(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void registersAndHandsTokenToEngineAndHelpshift() {
		start();
		String token = GoogleCloudMessaging.getRegisteredToken("100000000001");
		assertNotNull(token);
		assertArrayEquals(new Object[] { token }, last("SetPushID"));
		assertTrue(Helpshift.getCalls().contains("registerDeviceToken " + token));
	}

	@Test
	public void kindleFireDoesNotRegister() {
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		start();
		assertNull(last("SetPushID"));
		assertNull(GoogleCloudMessaging.getRegisteredToken("100000000001"));
	}

	@Test
	public void backgroundPushIsPostedAndOpensTheGame() {
		start();
		// Pausing and stopping put the game in the background, which sends the push to the
		// notification bar rather than the engine queue.
		game.pause().stop();
		push("message", "Your turn", "jobId", "42", "source", "mail");
		Notification p = posted(PUSH_ID);
		assertEquals("Game", shadowOf(p).getContentTitle());
		assertEquals("Your turn", shadowOf(p).getContentText());
		assertEquals(com.solneren.android.R.drawable.notif_icon, p.icon);
		Intent open = shadowOf(p.contentIntent).getSavedIntent();
		assertEquals(PDMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(42, open.getIntExtra("NotificationJobId", 0));
		assertEquals("mail", open.getStringExtra("NotificationSource"));
		// A push posted as a notification is not queued for the engine; its job id and source
		// travel in the content intent instead.
		assertNull(n.JAVA_GetRemoteNotifSource());
		game.restart().resume();
		game.newIntent(open);
		assertEquals(42, game.get().getIntent().getIntExtra("NotificationJobId", 0));
	}

	@Test
	public void inGamePushesAreQueuedNewestFirst() {
		start();
		push("message", "a", "jobId", "7", "source", "s7");
		// This push has no jobId and has source "none"; the reads below show it is never queued.
		push("message", "b", "source", "none");
		push("message", "c", "jobId", "8", "source", "s8", "origin", "helpshift");
		assertNull(posted(PUSH_ID));
		assertTrue(Helpshift.getCalls().contains("handlePush {jobId=8, message=c, origin=helpshift, source=s8}"));
		// Reading the job id or the action leaves the head in place, while reading the source pops
		// it, so 8 is returned twice before 7.
		assertEquals(8, n.JAVA_GetRemoteNotifJobId());
		assertEquals(PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_INGAME.ordinal(), n.JAVA_GetRemoteNotifAction());
		assertEquals(8, n.JAVA_GetRemoteNotifJobId());
		assertEquals("s8", n.JAVA_GetRemoteNotifSource());
		assertEquals(7, n.JAVA_GetRemoteNotifJobId());
		assertEquals("s7", n.JAVA_GetRemoteNotifSource());
		// On an empty queue the getters give 0, 0 and null.
		assertEquals(0, n.JAVA_GetRemoteNotifJobId());
		assertEquals(0, n.JAVA_GetRemoteNotifAction());
		assertNull(n.JAVA_GetRemoteNotifSource());
	}

	@Test
	public void queueKeepsTheFirstTen() {
		start();
		for (int j = 1; j <= 12; j++)
			push("jobId", "" + j, "source", "s" + j);
		for (int j = 10; j >= 1; j--) {
			assertEquals(j, n.JAVA_GetRemoteNotifJobId());
			assertEquals("s" + j, n.JAVA_GetRemoteNotifSource());
		}
		assertNull(n.JAVA_GetRemoteNotifSource());
	}

	@Test
	public void localNotificationAlarmPostsItAndRemoveCancels() {
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long now = SystemClock.elapsedRealtime();
		// The arguments are message, delay in seconds and an action flag: a delay of 2.9 s gives
		// an ELAPSED_REALTIME_WAKEUP alarm at now + 2900 ms.
		n.JAVA_SendLocalNotification("Come back", 2.9f, 0);
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.type);
		assertEquals(now + 2900, a.triggerAtTime);
		// Rebroadcasting the alarm's saved intent fires it without waiting; the notification is
		// then posted under id 1.
		app.sendBroadcast(shadowOf(a.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Come back", shadowOf(posted(1)).getContentText());
		// Action 1, with an empty message and zero delay, cancels the pending alarm.
		n.JAVA_SendLocalNotification("", 0, 1);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
