// Stand-in for Play Billing's PurchasesUpdatedListener (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
