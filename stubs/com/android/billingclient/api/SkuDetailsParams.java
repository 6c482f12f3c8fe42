// Stand-in for Play Billing's SkuDetailsParams (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	private List<String> m_skusList;

	private SkuDetailsParams()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public List<String> getSkusList()
	{
		return m_skusList;
	}

	public static class Builder
	{
		private final SkuDetailsParams m_params = new SkuDetailsParams();

		private Builder()
		{
		}

		public Builder setSkusList(List<String> skusList)
		{
			m_params.m_skusList = skusList;
			return this;
		}

		// the stand-in's catalogue holds one type of product
		public Builder setType(String type)
		{
			return this;
		}

		public SkuDetailsParams build()
		{
			return m_params;
		}
	}
}
