// Stand-in for Play Billing's BillingClientStateListener (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
