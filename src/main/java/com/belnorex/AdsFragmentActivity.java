/*
 * Adds a purchase entry point on top of the billing activity: loadAdsAndPurchase shows the pro
 * dialog and turns each choice into a product id for purchase. shouldShowAds and onAdStatusChanged
 * are hooks that here return false or do nothing.
 */
package com.belnorex;

import android.os.Bundle;

import com.belnorex.crypto.AppUtils;
import com.belnorex.crypto.Dialogs;
import com.belnorex.crypto.DigestUtils;
import com.belnorex.billing.BillingActivity;

public abstract class AdsFragmentActivity extends BillingActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected boolean shouldShowAds()
	{
		return false;
	}

	protected void onAdStatusChanged(int status)
	{

	}

	protected void loadAdsAndPurchase()
	{
		Dialogs.showProDialog(this, new Dialogs.ProDialogListener()
		{
			@Override
			public void onPremium()
			{
				// Premium buys the gold product when isPrivateVaultApp or isGoldUser is true,
				// otherwise the full product; if the check throws, nothing is bought.
				if (AppUtils.isPrivateVaultApp())
				{
					purchase("private_vault_gold");
				} else
				{
					try
					{
						if (DigestUtils.isGoldUser(AdsFragmentActivity.this))
						{
							purchase("private_vault_gold");
						} else
						{
							purchase("private_vault_full");
						}

					} catch (Throwable e)
					{
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onPro()
			{
				purchase("private_vault_silver");
			}

			@Override
			public void onCancel()
			{

			}
		});
	}
}
