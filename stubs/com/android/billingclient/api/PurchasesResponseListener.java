// Stand-in for Play Billing's PurchasesResponseListener (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
