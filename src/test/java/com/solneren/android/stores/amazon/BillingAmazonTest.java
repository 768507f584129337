/*
 * Exercises the Amazon in-app purchasing path through the engine's native billing calls. Product
 * ids registered by the engine are sent to PurchasingService in batches, and their details are
 * read back by id. Purchases go out through PurchasingService and are answered through the main
 * looper, so each step idles it before checking results. A validated purchase is reported back as
 * fulfilled.
 */
package com.solneren.android.stores.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.host.GameLauncher;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingAmazonTest {
	PDNativeMethods n;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A fresh game for each test, so registered ids and transaction flags start empty.
	 */
	@Before
	public void start() {
		n = GameLauncher.start(800, 480, 1).get().getNativeMethods();
	}

	@Test
	public void initialiseReportsSupportedOnceTheUserIsKnown() {
		assertEquals(0, n.JAVA_MarketBillingSupported());
		// Support reads 0 until init has run and its answer has been handled on the main looper.
		n.JAVA_PlayStoreInit();
		idle();
		assertEquals(1, n.JAVA_MarketBillingSupported());
	}

	@Test
	public void productDetailsForAvailableIdsAndNullForUnavailable() {
		n.JAVA_RegisterProductID("coins_100");
		n.JAVA_RegisterProductID("remove_ads");
		n.JAVA_RegisterProductID("not_sold");
		// The count matches the three registered ids. Response 0 then reads 1 even though one id
		// is not sold, and the unsold id gives null for all three fields.
		n.JAVA_RequestProductData(3);
		idle();
		assertEquals(1, n.JAVA_RequestProductDataResponce(0));
		assertEquals("$0.99", n.JAVA_GetPriceForID("coins_100"));
		assertEquals("Remove Ads", n.JAVA_GetTitleForID("remove_ads"));
		assertEquals("A bag of 100 coins.", n.JAVA_GetDescriptionForID("coins_100"));
		assertNull(n.JAVA_GetPriceForID("not_sold"));
		assertNull(n.JAVA_GetTitleForID("not_sold"));
		assertNull(n.JAVA_GetDescriptionForID("not_sold"));
	}

	@Test
	public void registeredIdsAreFlushedInBatchesOf20() {
		n.JAVA_RegisterProductID("coins_100");
		for (int i = 1; i < 20; i++) n.JAVA_RegisterProductID("extra_" + i);
		idle();
		// Twenty registrations are still held; the twenty-first sends the first twenty, which is
		// why coins_100 gets a price only after it.
		assertNull(n.JAVA_GetPriceForID("coins_100"));
		n.JAVA_RegisterProductID("remove_ads");
		idle();
		assertEquals("$0.99", n.JAVA_GetPriceForID("coins_100"));
		assertNull(n.JAVA_GetPriceForID("remove_ads"));
		// Asking for data with the total count flushes the one id left over.
		n.JAVA_RequestProductData(21);
		idle();
		assertEquals("$2.99", n.JAVA_GetPriceForID("remove_ads"));
	}

	@Test
	public void unpaidPurchaseEndsCancelled() {
		// With no purchaseAnswer set, the purchase comes back unpaid: it is cancelled, has no
		// receipt and nothing is fulfilled.
		n.JAVA_MakePaymentForID("coins_100");
		idle();
		assertEquals(0, n.JAVA_TransactionComplete());
		assertEquals(1, n.JAVA_TransactionCancelled());
		assertNull(n.JAVA_TransactionReceipt());
		assertTrue(PurchasingService.fulfillments.isEmpty());
	}

	@Test
	public void paidPurchaseGivesTheReceiptAndIsFulfilled() throws Exception {
		PurchasingService.purchaseAnswer = (sku, user) -> new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, user,
				new Receipt("rcpt-1", sku, ProductType.CONSUMABLE, new Date(1712345678999L)));
		n.JAVA_MakePaymentForID("coins_100");
		// The response lands only when the main looper runs.
		assertEquals(0, n.JAVA_TransactionComplete());
		idle();
		assertEquals(1, n.JAVA_TransactionComplete());
		assertEquals(0, n.JAVA_TransactionCancelled());
		JSONObject r = new JSONObject(n.JAVA_TransactionReceipt());
		// purchaseDate is in seconds: 1712345678999 ms divides down to 1712345678, and the
		// fraction is dropped.
		assertEquals("CONSUMABLE rcpt-1 coins_100 1712345678 sandbox-user-0001 US", r.getString("productType") + " " + r.getString("receiptId") + " "
				+ r.getString("sku") + " " + r.getLong("purchaseDate") + " " + r.getString("userId") + " " + r.getString("marketplace"));
		// Validation fulfills the receipt under its receipt id.
		n.JAVA_TransactionIsValidated("coins_100");
		assertEquals(Collections.singletonMap("rcpt-1", com.amazon.device.iap.model.FulfillmentResult.FULFILLED), PurchasingService.fulfillments);
	}
}
