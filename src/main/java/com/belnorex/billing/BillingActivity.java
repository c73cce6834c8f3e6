package com.belnorex.billing;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.belnorex.LocalizationActivity;

import norvania.rarzip7ziptar.R;

/**
 * Base of the screens that sell the upgrade: purchase hands the product to billing, and only a
 * purchase billing reports as owned unlocks anything.
 */
public abstract class BillingActivity extends LocalizationActivity {

    protected void purchase(String sku) {
        BillingClient client = new BillingClient(this);
        if (client.launchBillingFlow(sku) != BillingClient.OK || !client.isPurchased(sku)) {
            Toast.makeText(getApplicationContext(), R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    protected abstract void loadAdsAndPurchase();

    public void showUpgradeDialog() {
        loadAdsAndPurchase();
    }

    public void changeLanguage(String language) {
        setLocale(language);
    }
}
