package com.android.billingclient.api;

/** Test-only: records products as owned in the billing stand-in, and forgets them. */
public class Purchases {
    public static void own(String sku) {
        BillingClient.owned.add(sku);
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
