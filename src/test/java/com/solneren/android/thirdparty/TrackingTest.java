/*
 * Robolectric tests of the game's tracking calls. Nanigans events are https GETs to
 * api.nanigans.com, answered through LocalWeb; query() splits them so each parameter can be
 * checked, including the advertising id, the stored hash and a fresh unique value per event.
 * Adjust and Criteo calls are read from the Adjust record of tracked events in order, and
 * Helpshift calls from its call list. Sends happen off the test thread, so addresses are taken
 * with timed polls.
 */
package com.solneren.android.thirdparty;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.helpshift.Helpshift;
import com.nanigans.android.sdk.NanigansEventManager;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.host.GameLauncher;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	PDMainActivity game;
	PDNativeMethods nm;

	@Before
	public void start() {
		game = GameLauncher.start(800, 480, 1).get();
		nm = game.getNativeMethods();
	}

	/**
	 * Checks the endpoint, splits the query on '&' and on the first '=', and URL-decodes values
	 * only, so "name=level+up" gives "level up". A repeated key fails the test.
	 */
	static Map<String, String> query(String url) throws Exception {
		assertTrue(url, url.startsWith("https://api.nanigans.com/mobile.php?"));
		Map<String, String> q = new HashMap<>();
		for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = p.split("=", 2);
			assertNull(p, q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8")));
		}
		return q;
	}

	@Test
	public void nanigansEventSendsItsRequest() throws Exception {
		LocalWeb.answer("api.nanigans.com", "OK".getBytes());
		// Creating the activity at start must already have reached the Nanigans manager with this
		// call.
		assertTrue(NanigansEventManager.getInstance().getCalls().contains("onActivityCreate null 123456"));
		String adId = AdvertisingIdClient.getAdvertisingIdInfo(game).getId();
		// The game's identity gets the advertising id asynchronously, so this waits up to 250 x 20
		// ms = 5 s for it before the first event.
		for (int i = 0; i < 250 && !adId.equals(game.getIdentity().aIdfa()); i++) {
			Thread.sleep(20);
		}
		nm.JAVA_NanigansTrackEvent("uid5", "user", "level up");
		Map<String, String> q = query(LocalWeb.asked.poll(10, SECONDS));
		assertEquals("user", q.get("type"));
		assertEquals("level up", q.get("name"));
		assertEquals("uid5", q.get("user_id"));
		assertEquals(adId, q.get("advertising_id"));
		assertEquals("100000000000001", q.get("fb_app_id"));
		assertEquals("and", q.get("nan_dt"));
		assertEquals("35", q.get("nan_os"));
		assertEquals("1.0", q.get("avers"));
		// Each event carries a generated unique value of 32 lowercase hex digits.
		assertTrue(q.get("unique").matches("[0-9a-f]{32}"));
		String hash = game.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE).getString("nan_hash", null);
		assertEquals(hash, q.get("nan_hash"));
		// An empty type and a blank name send nothing; if they did, the next address polled would
		// be theirs and the sku check below would fail.
		nm.JAVA_NanigansTrackEvent("uid5", "", "level");
		nm.JAVA_NanigansTrackEvent("uid5", "user", " ");
		game.getNanigans().track("uid5", "purchase", "gems", PDNanigans.getEventParam("sku", "gem_pack"));
		Map<String, String> q2 = query(LocalWeb.asked.poll(10, SECONDS));
		assertEquals("gem_pack", q2.get("sku"));
		assertEquals(adId, q2.get("advertising_id"));
		assertEquals(hash, q2.get("nan_hash"));
		// The unique value differs from one event to the next.
		assertNotEquals(q.get("unique"), q2.get("unique"));
		assertNull(LocalWeb.asked.poll(300, MILLISECONDS)); // the empty type or name sent nothing
	}

	@Test
	public void nanigansArraysAndOwnUnique() throws Exception {
		LocalWeb.answer("api.nanigans.com", "OK".getBytes());
		Nanigans n = Nanigans.Instance();
		// A parameter with several values becomes indexed keys tags[0] and tags[1], and a "unique"
		// parameter replaces the generated one. The future gives the address that was sent.
		Map<String, String> q = query(n.trackNanigansEvent("u", "t", "n", n.new NanigansEventParameter("tags", "a", "b c"),
				n.new NanigansEventParameter("unique", "mine")).get(10, SECONDS));
		assertEquals("a", q.get("tags[0]"));
		assertEquals("b c", q.get("tags[1]"));
		assertEquals("mine", q.get("unique"));
		// An empty name sends nothing, and the future gives null.
		assertNull(n.trackNanigansEvent("u", "t", "").get(10, SECONDS));
	}

	static AdjustEvent tracked(int i) {
		return Adjust.getTrackedEvents().get(i);
	}

	@Test
	public void adjustAndCriteoEvents() {
		nm.JAVA_HASOFFER_LogOn(); // nothing before Init
		assertTrue(Adjust.getTrackedEvents().isEmpty());
		// p9 becomes the user id: LogOn tracks "login0" with user_id=p9, and each Criteo event
		// adds customer_id=p9.
		nm.JAVA_HASOFFER_Init("p9", "fb9");
		nm.JAVA_HASOFFER_LogOn();
		nm.JAVA_Criteo_ViewListing("evL", "a", "b", "c");
		nm.JAVA_Criteo_ViewProduct("evP", "d");
		nm.JAVA_Criteo_UserLevel("evU", 7);
		nm.JAVA_Criteo_GemCount("evG", 42);
		nm.JAVA_Adjust_TrackEvent("evA");
		assertEquals("login0", tracked(0).getEventToken());
		assertEquals("{user_id=p9}", tracked(0).getCallbackParameters().toString());
		// The listing's three ids are joined with commas into one criteo_p value.
		assertEquals("{criteo_p=a,b,c, customer_id=p9}", tracked(1).getPartnerParameters().toString());
		assertEquals("{criteo_p=d, customer_id=p9}", tracked(2).getPartnerParameters().toString());
		assertEquals("{ui_level=7, customer_id=p9}", tracked(3).getPartnerParameters().toString());
		// The gem count goes in ui_data2, with ui_data3 fixed at 0.
		assertEquals("{ui_data2=42, ui_data3=0, customer_id=p9}", tracked(4).getPartnerParameters().toString());
		assertEquals("evA", tracked(5).getEventToken());
		assertTrue(tracked(5).getPartnerParameters().isEmpty());
		// Exactly six events means the LogOn before Init tracked nothing.
		assertEquals(6, Adjust.getTrackedEvents().size());
	}

	@Test
	public void helpshiftFaqAndConversation() {
		Helpshift.getCalls().clear(); // the start's push token
		// "vip;pay;" is split on ';' into the tags [vip, pay], with the trailing empty part
		// dropped; an empty tag string gives showFAQs with no metadata.
		nm.JAVA_showFAQ("u1", "k", "vip;pay;");
		nm.JAVA_showFAQ("u2", "k", "");
		nm.JAVA_showConv();
		assertEquals(Arrays.asList("setUserIdentifier u1", "showFAQs {hs-custom-metadata={hs-tags=[vip, pay]}}",
				"setUserIdentifier u2", "showFAQs", "showConversation"), Helpshift.getCalls());
	}
}
