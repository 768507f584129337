// Stand-in for the vendor's in-app purchasing SDK: the purchasing service, in sandbox mode. The user and the
// products come from standins/amazon_catalog.json; answers go to the registered listener on the main looper.
// Purchases are answered by the purchaseAnswer hook, unpaid unless a test sets another answer.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchasingService {

	/**
	 * Always true in this stub; in the Amazon SDK it tells whether the app runs in the sandbox.
	 */
	public static final boolean IS_SANDBOX_MODE = true;

	/** Decides how a purchase of sku by user ends. */
	public interface PurchaseAnswer {
		PurchaseResponse answer(String sku, UserData user);
	}

	public static final PurchaseAnswer UNPAID = new PurchaseAnswer() {
		public PurchaseResponse answer(String sku, UserData user) {
			return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, user, null);
		}
	};

	public static PurchaseAnswer purchaseAnswer = UNPAID;

	/** receipt id -> result, in the order notifyFulfillment was called. */
	public static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<String, FulfillmentResult>();

	private static PurchasingListener sListener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	/**
	 * Returns nothing here, while the Amazon SDK's getUserData, getProductData and purchase each
	 * return the request's RequestId.
	 */
	public static void getUserData() {
		final PurchasingListener listener = sListener;
		final UserData user = sandboxUser();
		post(new Runnable() {
			public void run() {
				listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, user));
			}
		});
	}

	public static void getProductData(Set<String> skus) {
		final PurchasingListener listener = sListener;
		JSONObject products = catalog().optJSONObject("products");
		final Map<String, Product> found = new HashMap<String, Product>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			JSONObject p = products.optJSONObject(sku);
			if (p == null) {
				unavailable.add(sku);
			} else {
				found.put(sku, new Product(sku, ProductType.valueOf(p.optString("productType")),
						p.optString("price"), p.optString("title"), p.optString("description")));
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onProductDataResponse(
						new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
			}
		});
	}

	public static void purchase(String sku) {
		final PurchasingListener listener = sListener;
		final PurchaseResponse response = purchaseAnswer.answer(sku, sandboxUser());
		post(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(response);
			}
		});
	}

	/**
	 * Only records the result here; the Amazon SDK sends it on to the purchasing service.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		fulfillments.put(receiptId, result);
	}

	public static void reset() {
		sListener = null;
		purchaseAnswer = UNPAID;
		fulfillments.clear();
	}

	private static UserData sandboxUser() {
		JSONObject user = catalog().optJSONObject("user");
		return new UserData(user.optString("userId"), user.optString("marketplace"));
	}

	private static JSONObject catalog() {
		InputStream in = PurchasingService.class.getClassLoader().getResourceAsStream("standins/amazon_catalog.json");
		try (Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		} catch (JSONException e) {
			throw new IllegalStateException("standins/amazon_catalog.json", e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
