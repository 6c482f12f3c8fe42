// Stand-in for Play Billing's AcknowledgePurchaseParams (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
	private String m_purchaseToken;

	private AcknowledgePurchaseParams()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public String getPurchaseToken()
	{
		return m_purchaseToken;
	}

	public static class Builder
	{
		private final AcknowledgePurchaseParams m_params = new AcknowledgePurchaseParams();

		private Builder()
		{
		}

		public Builder setPurchaseToken(String purchaseToken)
		{
			m_params.m_purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build()
		{
			return m_params;
		}
	}
}
