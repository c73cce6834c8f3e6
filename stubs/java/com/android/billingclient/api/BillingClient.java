/*
 * Stand-in for Google Play Billing (no store can be had here). Every purchase is answered
 * BILLING_UNAVAILABLE and nothing is owned: the app stays unpaid. Only code in this package (the
 * tests) can record an owned product.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingClient {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    static final Set<String> owned = new HashSet<>();

    public BillingClient(Context context) {
    }

    /** Starts the purchase of a product; the answer is the response code. */
    public int launchBillingFlow(String sku) {
        return BILLING_UNAVAILABLE;
    }

    public boolean isPurchased(String sku) {
        return owned.contains(sku);
    }
}
