// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
