// Stand-in for Play Billing's BillingFlowParams (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public class BillingFlowParams
{
	private SkuDetails m_skuDetails;

	private BillingFlowParams()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public SkuDetails getSkuDetails()
	{
		return m_skuDetails;
	}

	public static class Builder
	{
		private final BillingFlowParams m_params = new BillingFlowParams();

		private Builder()
		{
		}

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			m_params.m_skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build()
		{
			return m_params;
		}
	}
}
