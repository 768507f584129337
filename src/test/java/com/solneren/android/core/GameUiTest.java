/*
 * Launches a 1280×720 game before each test and drives the activity's UI through the native
 * methods: the text field and soft keyboard, message boxes, mail and URL intents, and HubWebView
 * panels kept in PDWebViewController's static webView array. The UI work is posted to the main
 * looper, so idle() runs before views are checked. Results come back through return values and the
 * callbacks recorded by ShadowPDNativeMethods, read with calls and last.
 */
package com.solneren.android.core;

import static android.os.Looper.getMainLooper;
import static com.solneren.android.core.PDWebViewController.webView;
import static com.solneren.host.ShadowPDNativeMethods.calls;
import static com.solneren.host.ShadowPDNativeMethods.last;
import static com.solneren.host.ShadowPDNativeMethods.params;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.solneren.host.GameLauncher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameUiTest {
	PDMainActivity a;
	PDNativeMethods n;

	@Before
	public void start() {
		a = GameLauncher.start(1280, 720, 1).get();
		n = a.getNativeMethods();
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Gives the view's layout frame as left, top, right and bottom.
	 */
	static int[] at(View v) {
		return new int[] { v.getLeft(), v.getTop(), v.getRight(), v.getBottom() };
	}

	// Robolectric's WebView keeps no frame: the rectangle the code lays it out at
	static int[] rect(HubWebView w) {
		return new int[] { w.mx1, w.my1, w.mx2, w.my2 };
	}

	/**
	 * A down and an up at (5, 5): one tap.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * The open field is the PDEditText among the content view's direct children. The result is
	 * null once the keyboard is closed.
	 */
	EditText field() {
		ViewGroup c = a.findViewById(android.R.id.content);
		for (int i = 0; i < c.getChildCount(); i++) {
			if (c.getChildAt(i) instanceof PDEditText) return (EditText) c.getChildAt(i);
		}
		return null;
	}

	/**
	 * Opens web view slot i at the rectangle (x1, y1)–(x2, y2), runs the posted work and returns
	 * the view now in that slot.
	 */
	HubWebView open(String url, int i, int x1, int y1, int x2, int y2) {
		n.JAVA_WebViewController_OpenURL_Sized(url, i, x1, y1, x2, y2);
		idle();
		return webView[i];
	}

	/**
	 * btn2 is the second button's label. The newest dialog is returned.
	 */
	AlertDialog box(String btn2) {
		n.JAVA_MessageBox("Title", "Body", "Yes", btn2);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void keyboardOpensReadsSetsAndCloses() {
		InputMethodManager imm = a.getSystemService(InputMethodManager.class);
		// Text set to "abcdefghijk" reads back as "abcdefgh", so OpenKeyboard's second argument
		// (8) caps the read text.
		n.JAVA_OpenKeyboard("hello", 8);
		idle();
		EditText f = field();
		assertEquals("hello", f.getText().toString());
		assertTrue(f.hasFocus() && shadowOf(imm).isSoftInputVisible());
		f.setText("abcdefghijk");
		assertEquals(1, n.JAVA_ReadKeyboard());
		assertEquals("abcdefgh", last("keyboardResult")[0]);
		n.JAVA_SetKeyboardText("new");
		idle();
		assertEquals(1, n.JAVA_ReadKeyboard());
		assertEquals("new", last("keyboardResult")[0]);
		// Once closed, JAVA_ReadKeyboard returns 0, and the last reported text stays "new".
		n.JAVA_CloseKeyboard();
		idle();
		assertNull(field());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(0, n.JAVA_ReadKeyboard());
		assertEquals("new", last("keyboardResult")[0]);
	}

	@Test
	public void doneOrNextClosesUnlessExitOnReturnIsZero() {
		// With KEYBOARD_EXIT_ON_RETURN at 0, DONE reports keyboardReturn but leaves the field
		// open. The value is read when the action happens, so switching it to 1 makes NEXT close
		// the field.
		params.setProperty("KEYBOARD_EXIT_ON_RETURN", "0");
		n.JAVA_OpenKeyboard("hi", 5);
		idle();
		field().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, calls("keyboardReturn").size());
		assertEquals(1, n.JAVA_ReadKeyboard());
		params.setProperty("KEYBOARD_EXIT_ON_RETURN", "1");
		field().onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(2, calls("keyboardReturn").size());
		assertNull(field());
		assertEquals(0, n.JAVA_ReadKeyboard());
		assertEquals("hi", last("keyboardResult")[0]);
	}

	@Test
	public void backInFieldGoesImmersiveAndKeyboardHeightReachesEngine() {
		n.JAVA_OpenKeyboard("", 5);
		idle();
		View d = a.getWindow().getDecorView();
		// Cleared first, so the check below proves the back key set the flags.
		d.setSystemUiVisibility(0);
		field().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0x1706, d.getSystemUiVisibility()); // goImmersive's flags
		// the keyboard leaves 170 px of the window out of the visible frame
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(d.getHeight() - 170);
		// The height reported to the engine is the window height minus the visible display height:
		// 170 here.
		n.JAVA_ReadKeyboardHeight();
		assertEquals(170, last("JNIkeyboardHeight")[0]);
	}

	@Test
	public void messageBoxShowsOneButtonAndReportsIt() {
		// A null second label hides the negative button. The positive button reports 0 and
		// dismisses the box.
		AlertDialog d = box(null);
		assertEquals("Title", shadowOf(d).getTitle().toString());
		assertEquals("Body", shadowOf(d).getMessage().toString());
		assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(0, last("messageBoxResult")[0]);
	}

	@Test
	public void twoButtonBoxGivesEachButtonItsValue() {
		// An empty second label also hides the negative button. Once shown, the negative button
		// reports 1 and the positive 0, in the order they were clicked.
		assertEquals(View.GONE, box("").getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		AlertDialog d = box("No");
		assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		box("No").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, calls("messageBoxResult").get(0)[0]);
		assertEquals(0, calls("messageBoxResult").get(1)[0]);
	}

	@Test
	public void sendEmailStartsMailIntent() {
		// The arguments come in the order body, subject, address. The address goes into the
		// EXTRA_EMAIL array.
		n.JAVA_SendEmail("Hello there", "Subject", "to@example.com");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertArrayEquals(new String[] { "to@example.com" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello there", i.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void openUrlViewsPagesAndStoreAddressesGoToTheStore() {
		// Plain pages and both store schemes all become ACTION_VIEW with the URL unchanged.
		for (String u : new String[] { "https://example.com/news", "market://details?id=x.y", "amzn://apps/android?p=x.y" }) {
			n.JAVA_OpenURL(u);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(u, i.getDataString());
		}
		assertEquals(4, ShadowLog.getLogsForTag("#MarketLaunchAppStore+").size()); // two store addresses
	}

	@Test
	public void webViewOpensMovesFinishesAndClosesOnItsButton() {
		// The panel height is appended to the URL as a query parameter: 450 − 50 = 400.
		HubWebView w = open("http://hub.example/page", 3, 100, 50, 500, 450);
		assertEquals("http://hub.example/page?height=400", shadowOf(w).getLastLoadedUrl());
		ViewGroup hub = (ViewGroup) w.getParent();
		assertSame(a.findViewById(android.R.id.content), hub.getParent());
		assertArrayEquals(new int[] { 100, 50, 500, 450 }, rect(w));
		// The close button is 50×50 at 5 px in from the top-left: 100 + 5 = 105. The 64×64 spinner
		// is centred on (300, 250), so it spans 268–332 by 218–282.
		assertArrayEquals(new int[] { 105, 55, 155, 105 }, at(w.cancelButton));
		assertEquals(View.INVISIBLE, w.cancelButton.getVisibility());
		assertArrayEquals(new int[] { 268, 218, 332, 282 }, at(w.networkSpinner));
		assertEquals(View.VISIBLE, w.networkSpinner.getVisibility());
		// Moving to (0, 0)–(200, 100) moves the button to 5–55 and recentres the spinner on (100,
		// 50): 68–132 by 18–82.
		n.JAVA_WebViewController_MoveURL_Sized(3, 0, 0, 200, 100);
		idle();
		assertArrayEquals(new int[] { 0, 0, 200, 100 }, rect(w));
		assertArrayEquals(new int[] { 5, 5, 55, 55 }, at(w.cancelButton));
		assertArrayEquals(new int[] { 68, 18, 132, 82 }, at(w.networkSpinner));
		// A finished page hides the spinner.
		shadowOf(w).getWebViewClient().onPageFinished(w, "http://hub.example/page?height=400");
		assertEquals(View.INVISIBLE, w.networkSpinner.getVisibility());
		n.JAVA_WebViewController_SetURL_Flags(3, PDWebViewController.eWEBVIEWFLAG_CANCELBUTTON);
		idle();
		assertEquals(View.VISIBLE, w.cancelButton.getVisibility());
		// Clicking the close button sends WebViewZoomTrigger(3, 1), empties slot 3 and removes the
		// view and its button from the hub.
		w.cancelButton.performClick();
		idle();
		assertArrayEquals(new Object[] { 3, 1 }, last("WebViewZoomTrigger"));
		assertNull(webView[3]);
		assertEquals(0, hub.getChildCount());
	}

	@Test
	public void flagsSetAndClearedAndPageTap() {
		HubWebView w = open("https://hub.example/feed", 0, 0, 0, 300, 300);
		// A tap on a page counts as a touch but sends no zoom trigger.
		tap(w);
		assertEquals(1, calls("ANDSetMTouched").size());
		assertNull(last("WebViewZoomTrigger")); // a page is no image
		n.JAVA_WebViewController_SetURL_Flags(0, 8 | 4 | 32); // close button, no input, no zoom
		idle();
		assertEquals(View.VISIBLE, w.cancelButton.getVisibility());
		assertFalse(w.getSettings().getBuiltInZoomControls());
		// With the no-input flag set, taps are not reported.
		tap(w);
		assertEquals(1, calls("ANDSetMTouched").size());
		// Flags 0 hides the button, turns zoom back on and lets taps through again.
		n.JAVA_WebViewController_SetURL_Flags(0, 0);
		idle();
		assertEquals(View.INVISIBLE, w.cancelButton.getVisibility());
		assertTrue(w.getSettings().getBuiltInZoomControls());
		tap(w);
		assertEquals(2, calls("ANDSetMTouched").size());
	}

	@Test
	public void imageViewsLaterCancelSizeAndCloseURL() {
		// Images are loaded as HTML around an img tag. The first image view has no spinner; the
		// second, opened after SetCancelSize, has one.
		HubWebView j = open("http://cdn.example/a.jpg", 1, 10, 10, 110, 110);
		assertNull(j.networkSpinner);
		assertTrue(shadowOf(j).getLastLoadData().data.contains("<img src=\"http://cdn.example/a.jpg\""));
		// A tap on an image also sends WebViewZoomTrigger for its slot, with 1.
		tap(j);
		assertNotNull(last("ANDSetMTouched"));
		assertArrayEquals(new Object[] { 1, 1 }, last("WebViewZoomTrigger"));
		// The arguments are the x offset, y offset, width and height of the close button: 200 + 20
		// = 220 and 100 + 30 = 130, then +40 and +50 give 260 and 180.
		n.JAVA_WebViewController_SetCancelSize(20, 30, 40, 50);
		HubWebView p = open("http://cdn.example/b.png", 2, 200, 100, 400, 300);
		assertNotNull(p.networkSpinner);
		assertTrue(shadowOf(p).getLastLoadData().data.contains("<img src=\"http://cdn.example/b.png\""));
		assertArrayEquals(new int[] { 220, 130, 260, 180 }, at(p.cancelButton));
		ViewGroup hub = (ViewGroup) p.getParent();
		// CloseURL empties only slot 2, and slot 1 keeps its view.
		n.JAVA_WebViewController_CloseURL(2);
		idle();
		assertNull(webView[2]);
		assertEquals(2, hub.getChildCount()); // the .jpg view and its button stay
		assertSame(j, webView[1]);
	}

	@Test
	public void clientRefusesBlockedHostAndTurnsTriggerLinksIntoCalls() {
		HubWebView w = open("http://hub.example/p", 4, 0, 0, 100, 100);
		WebViewClient c = shadowOf(w).getWebViewClient();
		// A link on the same host returns false, so the web view loads it. A link to the blocked
		// host is refused.
		assertFalse(c.shouldOverrideUrlLoading(w, "http://hub.example/next"));
		assertTrue(c.shouldOverrideUrlLoading(w, "http://www.blockedsite.example/x"));
		// Standard output is captured, because the HelpShift link answers by printing SHOW_FAQ and
		// sends no zoom trigger.
		PrintStream out = System.out;
		ByteArrayOutputStream faq = new ByteArrayOutputStream();
		System.setOut(new PrintStream(faq));
		assertTrue(c.shouldOverrideUrlLoading(w, "http://hub.example/HelpShift"));
		System.setOut(out);
		assertTrue(faq.toString().contains("SHOW_FAQ"));
		assertNull(last("WebViewZoomTrigger"));
		// SocialHubZoomTrigger with no suffix is trigger 1. Suffixes 2 to 5 give their own number,
		// each reported with slot 4.
		for (int k = 1; k <= 5; k++) {
			assertTrue(c.shouldOverrideUrlLoading(w, "app://SocialHubZoomTrigger" + (k == 1 ? "" : k)));
			assertArrayEquals(new Object[] { 4, k }, last("WebViewZoomTrigger"));
		}
	}
}
