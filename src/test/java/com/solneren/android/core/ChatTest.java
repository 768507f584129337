/*
 * Drives PDChat through the native methods. Every test launches its own game and sets chat ids 77,
 * "key", "secret" and "account" before logging in. Chat work is posted to the main looper, so
 * idle() runs it before the recorded Chat* callbacks are checked. login() and join() wrap the
 * usual call-then-idle steps.
 */
package com.solneren.android.core;

import static com.solneren.host.ShadowPDNativeMethods.calls;
import static com.solneren.host.ShadowPDNativeMethods.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.solneren.host.GameLauncher;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * JUnit makes a new instance per test, so this initializer and the block after it give each
	 * test a new game whose ids are set before any login.
	 */
	PDNativeMethods nm = GameLauncher.start(800, 480, 1).get().getNativeMethods();
	{ nm.JAVA_ChatSetIds(77, "key", "secret", "account"); }

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void login() {
		nm.JAVA_ChatLogin("player", "pw");
		idle();
	}

	void join(String room) {
		nm.JAVA_ChatJoinRoom(room, 20);
		idle();
	}

	static Object[] a(Object... o) {
		return o;
	}

	@Test
	public void loginFetchesTheRoomsTheUserListsComeFrom() {
		// This request is made before login. Of the three requests, only one list arrives, for
		// global: 3 users as one comma-separated string of ids.
		nm.JAVA_ChatRequestUsers("global");
		login();
		assertEquals(1, calls("ChatLoggedIn").size());
		nm.JAVA_ChatRequestUsers("nowhere");
		nm.JAVA_ChatRequestUsers("global");
		assertEquals(1, calls("ChatReceivedAllowedUserList").size());
		assertArrayEquals(a("global", 3, "1001,1002,1003"), last("ChatReceivedAllowedUserList"));
	}

	@Test
	public void joinGivesJoinedThenHistoryOldestFirst() {
		login();
		join("global");
		assertArrayEquals(a("global"), last("ChatJoinedRoom"));
		// After ChatJoinedRoom, the room's history arrives oldest first, with timestamps in
		// seconds, 60 apart here.
		List<Object[]> m = calls("ChatReceivedMessage");
		assertEquals(2, m.size());
		assertArrayEquals(a("global", "hello everyone", "1002", 1420070400), m.get(0));
		assertArrayEquals(a("global", "hi", "1003", 1420070460), m.get(1));
	}

	@Test
	public void gameThreadJoinWaitsForTheDialogListAndSkipsAMissingRoom() throws Exception {
		login();
		PDChat chat = PDMainActivity.getPDMainActivity().getChat();
		// Clearing mDialogs makes the game-thread join wait for the dialog list to come again. The
		// loop idles the main looper up to 100 times with 20 ms joins, so the thread can finish.
		for (String room : new String[] { "nowhere", "global" }) {
			chat.mDialogs = new java.util.ArrayList<>(); // not listed until the list comes again
			Thread t = new Thread(() -> nm.JAVA_ChatJoinRoom(room, 20));
			// Daemon, so a thread left waiting cannot keep the JVM alive.
			t.setDaemon(true);
			t.start();
			for (int i = 0; i < 100 && t.isAlive(); i++) {
				idle();
				t.join(20);
			}
			// Both joins must end. The missing room ends without a callback, so only global's
			// ChatJoinedRoom is recorded.
			assertFalse(room, t.isAlive());
		}
		idle();
		assertEquals(1, calls("ChatJoinedRoom").size());
		assertArrayEquals(a("global"), last("ChatJoinedRoom"));
	}

	@Test
	public void sentMessagesComeBackFromJoinedRoomsOnly() {
		login();
		join("clan_red"); // the room's id is 77_clan_red@muc...: taken apart back to clan_red
		// A message to a joined room comes back with sender 1001. The one to lobby, which was
		// never joined, is dropped. copyOf keeps the first three fields and leaves out the
		// timestamp.
		nm.JAVA_ChatSendMessage("clan_red", "go", 1);
		nm.JAVA_ChatSendMessage("lobby", "lost", 1);
		nm.JAVA_ChatUpdate();
		nm.JAVA_ChatLeaveRoom("lobby");
		idle();
		List<Object[]> m = calls("ChatReceivedMessage");
		assertEquals(1, m.size());
		assertArrayEquals(a("clan_red", "go", "1001"), Arrays.copyOf(m.get(0), 3));
	}

	@Test
	public void logoutAndResetReachTheEngineOnlyWhenLoggedIn() {
		// Logging out before any login sends no ChatNotLoggedIn.
		nm.JAVA_ChatLogout();
		idle();
		assertNull(last("ChatNotLoggedIn"));
		login();
		join("lobby");
		nm.JAVA_ChatLogout();
		idle();
		// After logout, a reset adds no second ChatNotLoggedIn, and a send to lobby comes back as
		// no message.
		nm.JAVA_ChatReset();
		nm.JAVA_ChatSendMessage("lobby", "gone", 1);
		idle();
		assertEquals(1, calls("ChatNotLoggedIn").size());
		assertNull(last("ChatReceivedMessage"));
		login();
		// A reset while logged in does send ChatNotLoggedIn, bringing the count to two.
		nm.JAVA_ChatReset();
		idle();
		assertEquals(2, calls("ChatLoggedIn").size());
		assertEquals(2, calls("ChatNotLoggedIn").size());
	}
}
