// Stand-in for Play Billing's SkuDetailsResponseListener (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
