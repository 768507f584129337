// Stand-in for the Adjust SDK's Criteo plugin: puts the Criteo values into an event's partner parameters.
// Keys: criteo_p (one product id, or the ids joined with ","), customer_id, ui_level, ui_data2, ui_data3.
package com.adjust.sdk.plugin;

import com.adjust.sdk.AdjustEvent;

import java.util.List;

public class AdjustCriteo {
    public static void injectViewListingIntoEvent(AdjustEvent event, List<String> productIds, String customerId) {
        event.addPartnerParameter("criteo_p", String.join(",", productIds));
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectViewProductIntoEvent(AdjustEvent event, String productId, String customerId) {
        event.addPartnerParameter("criteo_p", productId);
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectUserLevelIntoEvent(AdjustEvent event, int level, String customerId) {
        event.addPartnerParameter("ui_level", String.valueOf(level));
        event.addPartnerParameter("customer_id", customerId);
    }

    public static void injectCustomEvent2IntoEvent(AdjustEvent event, String uiData2, long uiData3, String customerId) {
        event.addPartnerParameter("ui_data2", uiData2);
        event.addPartnerParameter("ui_data3", String.valueOf(uiData3));
        event.addPartnerParameter("customer_id", customerId);
    }
}
