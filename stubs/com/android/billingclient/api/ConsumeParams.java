// Stand-in for Play Billing's ConsumeParams (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public class ConsumeParams
{
	private String m_purchaseToken;

	private ConsumeParams()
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
		private final ConsumeParams m_params = new ConsumeParams();

		private Builder()
		{
		}

		public Builder setPurchaseToken(String purchaseToken)
		{
			m_params.m_purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build()
		{
			return m_params;
		}
	}
}
