/*
 * Exercises Play Store billing through the engine's native calls against PlayBilling, which
 * records details requests and consumed tokens and answers purchases through a buyer the test can
 * set. Product details are queried in batches once setup finishes. Purchases complete when the
 * purchase screen plays and are checked against IAB_PUBLIC_KEY. When the engine validates them,
 * they are consumed and tracked through PDNanigans, whose trackPurchase the Tracked shadow
 * replaces.
 */
package com.solneren.android.stores.playstore;

import static com.solneren.host.ShadowPDNativeMethods.params;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.thirdparty.PDNanigans;
import com.solneren.host.GameLauncher;
import com.solneren.host.PlayBilling;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GShellIABTest {
	/**
	 * Six ids, all of them sold, used to show that they still get prices when queued behind many
	 * others.
	 */
	static final String[] CATALOG = { "coins_100", "coins_550", "coins_1200", "gems_small", "starter_pack", "remove_ads" };
	PDMainActivity game;
	PDNativeMethods n;

	/** Records what reaches PDNanigans.trackPurchase (its tracker would go to the network). */
	@Implements(PDNanigans.class)
	public static class Tracked {
		/**
		 * Name, value and price of the last tracked purchase; it is reset before the call under
		 * test.
		 */
		static Object[] last;
		@Implementation protected void trackPurchase(String guid, String name, String value, Float price) { last = new Object[] { name, value, price }; }
	}

	void start() {
		game = GameLauncher.start(800, 480, 1).get();
		n = game.getNativeMethods();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Registers the ids, asks for that many and idles, so the answers are handled before
	 * returning.
	 */
	void query(String... ids) {
		for (String id : ids) n.JAVA_RegisterProductID(id);
		n.JAVA_RequestProductData(ids.length);
		idle();
	}

	/** Buys sku at the purchase screen: the stand-in's answer is unpaid unless the test set a buyer. */
	void buy(String sku) {
		n.JAVA_MakePaymentForID(sku);
		// Nothing is decided until the purchase screen plays.
		assertEquals(0, n.JAVA_TransactionComplete() + n.JAVA_TransactionCancelled());
		assertTrue(PlayBilling.playPurchaseScreen(game));
		idle();
	}

	/** A paying buyer whose purchase data is signed with key. */
	static PlayBilling.Buyer paying(PrivateKey key) {
		// The purchase data carries state 0, the payload handed in and a token of "tok-" plus the
		// sku. It is signed with SHA1withRSA and Base64-encoded, and RESPONSE_CODE 0 marks
		// success. Checked exceptions are rethrown unchecked so that the lambda fits Buyer.
		return (sku, payload) -> {
			try {
				String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"tok-" + sku + "\"}";
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(key);
				s.update(json.getBytes("UTF-8"));
				return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
						.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(s.sign(), Base64.DEFAULT)));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new 1024-bit pair, so keys from two calls do not match.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	@Test
	public void setupReportsSupportedAndSendsTheQueryAskedBeforeIt() {
		// The activity is only created, not launched through GameLauncher, so billing setup is
		// still pending when the query is made.
		n = Robolectric.buildActivity(PDMainActivity.class).create().get().getNativeMethods();
		n.JAVA_PlayStoreInit();
		n.JAVA_RegisterProductID("coins_100");
		n.JAVA_RequestProductData(1);
		// Until the looper idles, setup has not finished: support reads 0 and the query is held
		// rather than sent.
		assertEquals(0, n.JAVA_MarketBillingSupported());
		assertTrue(PlayBilling.detailsRequests().isEmpty());
		idle();
		assertEquals(1, n.JAVA_MarketBillingSupported());
		assertEquals(asList(asList("coins_100")), PlayBilling.detailsRequests());
		assertEquals("$0.99", n.JAVA_GetPriceForID("coins_100"));
	}

	@Test
	public void productDetailsComeFromTheStoreInAnyCase() {
		start();
		// Ids match regardless of case, and an unsold id reads "error" for price, title and
		// description.
		query("COINS_100", "Gems_Small", "not_sold");
		assertEquals(1, n.JAVA_RequestProductDataResponce(0));
		assertEquals("$0.99", n.JAVA_GetPriceForID("coins_100"));
		assertEquals("100 Coins", n.JAVA_GetTitleForID("Coins_100"));
		assertEquals("A handful of 50 gems.", n.JAVA_GetDescriptionForID("GEMS_SMALL"));
		assertEquals("error", n.JAVA_GetPriceForID("not_sold"));
		assertEquals("error", n.JAVA_GetTitleForID("not_sold"));
		assertEquals("error", n.JAVA_GetDescriptionForID("not_sold"));
	}

	@Test
	public void moreThan18IdsGoOutInBatchesOneAtATime() {
		start();
		// The 34 extras plus the six catalog ids make 40 queued ids, sent as batches of 18, 18 and
		// 4, one batch at a time.
		for (int i = 0; i < 34; i++) n.JAVA_RegisterProductID("extra_" + i);
		query(CATALOG);
		int[] sizes = PlayBilling.detailsRequests().stream().mapToInt(b -> b.size()).toArray();
		assertArrayEquals(new int[] { 18, 18, 4 }, sizes);
		for (String id : CATALOG) assertNotEquals(id, "error", n.JAVA_GetPriceForID(id));
	}

	@Test
	public void unpaidPurchaseEndsCancelledWithoutReceipt() {
		start();
		buy("coins_100");
		assertEquals(0, n.JAVA_TransactionComplete());
		assertEquals(1, n.JAVA_TransactionCancelled());
		assertNull(n.JAVA_TransactionReceipt());
		assertNull(n.JAVA_TransactionSignature());
	}

	@Test
	@Config(shadows = Tracked.class)
	public void paidPurchaseIsVerifiedConsumedAndTrackedAndABadSignatureFails() throws Exception {
		KeyPair k = keys();
		// Set before start so that billing verifies purchases with this public key.
		params.setProperty("IAB_PUBLIC_KEY", Base64.encodeToString(k.getPublic().getEncoded(), Base64.NO_WRAP));
		start();
		query("coins_100");
		// The data is signed with a key from a fresh pair, so verification fails and the purchase
		// ends cancelled.
		PlayBilling.setBuyer(paying(keys().getPrivate()));
		buy("gems_small");
		assertEquals(0, n.JAVA_TransactionComplete());
		assertEquals(1, n.JAVA_TransactionCancelled());
		assertNull(n.JAVA_TransactionReceipt());

		PlayBilling.setBuyer(paying(k.getPrivate()));
		buy("coins_100");
		assertEquals(1, n.JAVA_TransactionComplete());
		assertEquals(0, n.JAVA_TransactionCancelled());
		String receipt = n.JAVA_TransactionReceipt();
		assertTrue(receipt, receipt.contains("\"purchaseToken\":\"tok-coins_100\""));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(k.getPublic());
		s.update(receipt.getBytes("UTF-8"));
		// The signature handed to the engine verifies against the receipt text, so the receipt
		// reaches the engine unchanged.
		assertTrue(s.verify(Base64.decode(n.JAVA_TransactionSignature(), Base64.DEFAULT)));
		Tracked.last = null;
		n.JAVA_TransactionIsValidated("coins_100");
		idle();
		assertEquals(asList("tok-coins_100"), PlayBilling.consumedTokens());
		// The tracked price 0.99 matches the "$0.99" read by the earlier query, and the value is
		// the sku.
		assertArrayEquals(new Object[] { "purchase", "coins_100", 0.99f }, Tracked.last);
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void currencyCodeFollowsTheLocale() {
		// Under a fr-FR locale the currency code is EUR.
		start();
		assertEquals("EUR", n.JAVA_GetCurrencyCode());
	}
}
