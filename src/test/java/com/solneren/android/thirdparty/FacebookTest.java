/*
 * Robolectric tests that drive the game's Facebook-facing native methods through a game that
 * start() launches anew before each test. The covered features are login and logout, the request
 * dialog, invitable friends, permissions, friend pictures, the launch ref URL and interstitial
 * ads. Work the game posts to the main looper only runs when idle() drains it, so most calls are
 * followed by idle() before asserting. Login is completed by hand: the session opens a screen for
 * result, and answerLogin delivers a result code back to the game. Engine-bound calls are checked
 * through the calls and last records of ShadowPDNativeMethods.
 */
package com.solneren.android.thirdparty;

import static com.solneren.host.ShadowPDNativeMethods.calls;
import static com.solneren.host.ShadowPDNativeMethods.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.host.GameLauncher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Rebuilt by start() for each test, together with nm, so no test sees another's activity.
	 */
	PDMainActivity game;
	PDNativeMethods nm;

	@Before
	public void start() {
		// Creates, starts, resumes and shows the activity, starts the services it asked for, draws
		// one frame on an 800x480 surface and drains the main looper.
		game = GameLauncher.start(800, 480, 1).get();
		nm = game.getNativeMethods();
	}

	static void idle() {
		// Runs every task queued on the main looper; without it, posted results such as login
		// state or toasts are not yet visible.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login screen that the session started on the game answers through the game's onActivityResult. */
	void answerLogin(int resultCode) {
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Session.LOGIN_ACTION, screen.intent.getAction());
		// Delivers resultCode with null data to the game's onActivityResult for the request that
		// started this intent.
		shadowOf(game).receiveResult(screen.intent, resultCode, null);
		idle();
	}

	void login() {
		nm.JAVA_Facebooklogin();
		idle();
		// A logged-in player needs RESULT_OK here; see cancelledLoginLeavesThePlayerOut for
		// RESULT_CANCELED.
		answerLogin(Activity.RESULT_OK);
	}

	@Test
	public void loginGivesPlayerAndLogoutClears() {
		assertEquals(0, nm.JAVA_FacebookisActive());
		login();
		assertEquals(1, nm.JAVA_FacebookisActive());
		assertTrue(nm.JAVA_FacebookGetPlayerToken().length() > 0);
		assertEquals("Test Player", nm.JAVA_FacebookGetPlayerName());
		assertEquals("100000000000001", nm.JAVA_FacebookGetPlayerID());
		nm.JAVA_Facebooklogout();
		idle();
		assertEquals(0, nm.JAVA_FacebookisActive());
		assertNull(nm.JAVA_FacebookGetPlayerToken());
		assertNull(nm.JAVA_FacebookGetPlayerName());
		assertNull(nm.JAVA_FacebookGetPlayerID());
		login(); // the closed session gives way to a new one
		assertEquals(1, nm.JAVA_FacebookisActive());
		assertEquals("Test Player", nm.JAVA_FacebookGetPlayerName());
	}

	@Test
	public void cancelledLoginLeavesThePlayerOut() {
		nm.JAVA_Facebooklogin();
		idle();
		answerLogin(Activity.RESULT_CANCELED);
		assertEquals(0, nm.JAVA_FacebookisActive());
		assertNull(nm.JAVA_FacebookGetPlayerToken());
		login(); // the failed session gives way to a new one
		assertEquals("Test Player", nm.JAVA_FacebookGetPlayerName());
	}

	String request(int button) {
		View decor = game.getWindow().getDecorView();
		// Clearing every flag first means the check below proves that closing the dialog set
		// immersive sticky mode again.
		decor.setSystemUiVisibility(0);
		nm.JAVA_FacebookMakeRequest("Play with me", "invitable-200001", "gift");
		assertNull(nm.JAVA_FacebookGetRequestId()); // an earlier dialog's outcome is gone
		// The positive button sends the request and the negative one cancels it; either way, the
		// outcome is read back through JAVA_FacebookGetRequestId.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		return nm.JAVA_FacebookGetRequestId();
	}

	@Test
	public void requestDialogSendAndCancel() {
		login();
		assertNull(nm.JAVA_FacebookGetRequestId());
		// A sent request yields a numeric id, whereas a cancel or error yields "FAIL".
		assertTrue(request(AlertDialog.BUTTON_POSITIVE).matches("\\d+"));
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		assertEquals("FAIL", request(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("Request Cancelled", ShadowToast.getTextOfLatestToast());
		nm.JAVA_Facebooklogout();
		idle();
		assertEquals("FAIL", request(AlertDialog.BUTTON_POSITIVE)); // no open session: an error
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitableFriends() {
		// -1 means no friend list is known yet, which is distinct from an empty list.
		assertEquals(-1, nm.JAVA_FacebookGetNumFriends());
		login();
		nm.JAVA_FacebookAskForInvitableFriends();
		assertEquals(4, nm.JAVA_FacebookGetNumFriends());
		// In GetFriendData(index, field), field 0 is the id, 1 the full name and 2 the last name,
		// and field 3 gives null.
		assertEquals("invitable-200002", nm.JAVA_FacebookGetFriendData(1, 0));
		assertEquals("Ben Costa", nm.JAVA_FacebookGetFriendData(1, 1));
		assertEquals("Costa", nm.JAVA_FacebookGetFriendData(1, 2));
		assertNull(nm.JAVA_FacebookGetFriendData(1, 3));
		nm.JAVA_Facebooklogout();
		idle();
		nm.JAVA_FacebookAskForInvitableFriends();
		assertEquals(-1, nm.JAVA_FacebookGetNumFriends());
	}

	@Test
	public void permissions() {
		login();
		assertEquals(1, nm.JAVA_FacebookCheckPermission("user_friends"));
		assertEquals(0, nm.JAVA_FacebookCheckPermission("publish_actions"));
		// Asking for a permission opens another login screen, which is answered below; the granted
		// set is only seen after RefreshPermissions and idle.
		nm.JAVA_FacebookGetPermission("publish_actions");
		answerLogin(Activity.RESULT_OK);
		nm.JAVA_FacebookRefreshPermissions();
		idle();
		assertEquals(1, nm.JAVA_FacebookCheckPermission("publish_actions"));
		assertEquals(1, nm.JAVA_FacebookCheckPermission("email"));
	}

	@Test
	public void friendPicture() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 100x100 ARGB image encoded as PNG is the body served for graph.facebook.com.
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB), "png", png);
		LocalWeb.answer("graph.facebook.com", png.toByteArray());
		nm.JAVA_GetFriendPic("invitable-200003");
		assertEquals("https://graph.facebook.com/invitable-200003/picture?type=large&width=100&height=100", LocalWeb.asked.poll());
		Object[] image = last("JNIStoreImageData");
		// 40000 bytes is 100 x 100 pixels at four bytes each, stored with width 100 and height
		// 100.
		assertArrayEquals(new Object[] { 40000, 100, 100 }, new Object[] { ((byte[]) image[0]).length, image[1], image[2] });
		LocalWeb.answer("graph.facebook.com", null); // the fetch fails
		nm.JAVA_GetFriendPic("x");
		// The failed fetch stores nothing, so the count stays at the single image from before.
		assertEquals(1, calls("JNIStoreImageData").size());
		assertEquals("", nm.JAVA_FacebookCheckForNotifications());
	}

	@Test
	public void refUrlIsTheLaunchUri() {
		// A game launched without a data URI reports an empty ref URL rather than null.
		assertEquals("", nm.JAVA_FacebookGetRefURL());
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb100000000000001://invite?ref=friend"));
		// A second activity is built with a VIEW intent; its ref URL is the intent's URI string
		// exactly as given.
		PDMainActivity launched = Robolectric.buildActivity(PDMainActivity.class, i).create().get();
		assertEquals("fb100000000000001://invite?ref=friend", launched.getNativeMethods().JAVA_FacebookGetRefURL());
	}

	@Test
	public void interstitialAds() {
		assertEquals(1, nm.JAVA_FBADS_IsAdReady()); // loaded at start
		calls.clear();
		// calls was cleared just before, so last() shows that Init with an empty id read the
		// placement id parameter.
		nm.JAVA_FBADS_Init("");
		assertArrayEquals(new Object[] { "ANDROID_FB_PLACEMENT_ID" }, last("getPARAMString"));
		// The reloaded ad is not ready until the looper runs its load callback.
		assertEquals(0, nm.JAVA_FBADS_IsAdReady());
		idle();
		assertEquals(1, nm.JAVA_FBADS_IsAdReady());
		nm.JAVA_FBADS_ShowAd(0);
		assertEquals(0, nm.JAVA_FBADS_IsAdFinished());
		idle();
		assertEquals(1, nm.JAVA_FBADS_IsAdFinished());
		assertEquals(1, nm.JAVA_FBADS_IsAdReady()); // the next ad
		// With loadError set, the following load reports this error, so the prepared ad never
		// becomes ready.
		InterstitialAd.loadError = new AdError(1001, "No Fill");
		nm.JAVA_FBADS_PrepareAd();
		idle();
		assertEquals(0, nm.JAVA_FBADS_IsAdReady());
	}
}
