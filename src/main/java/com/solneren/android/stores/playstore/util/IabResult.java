package com.solneren.android.stores.playstore.util;

/**
 * The outcome of a billing call: a response code of the billing service (0 is OK, 1 to 8 are the
 * service's own failures) or one of IabHelper's negative codes, with a message saying what failed.
 */
public class IabResult {
    private static final String[] SERVICE_CODES = { "OK", "User cancelled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned" };

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String name = (response >= 0 && response < SERVICE_CODES.length) ? SERVICE_CODES[response] : "helper error";
        mMessage = message + " (response " + response + ": " + name + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
