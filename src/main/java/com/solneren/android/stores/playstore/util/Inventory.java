/*
 * Keeps what one inventory query found in two hash maps keyed by sku: product details and
 * purchases. The package-private add methods fill them. The getters read them and return null for
 * a sku that was never added. A second entry with the same sku replaces the first.
 */
package com.solneren.android.stores.playstore.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** What one inventory query found: product details by sku, and the owned (verified) purchases by sku. */
public class Inventory {
    private final Map<String, SkuDetails> mSkus = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkus.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    /**
     * The key set is the map's live view, so skus added later show up in a set already handed out.
     */
    public Set<String> getSkuKeys() {
        return mSkus.keySet();
    }

    public Set<String> getPurchaseKeys() {
        return mPurchases.keySet();
    }

    void addSkuDetails(SkuDetails d) {
        mSkus.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchases.put(p.getSku(), p);
    }
}
