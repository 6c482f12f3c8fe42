// Stand-in for Play Billing's SkuDetailsParams (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
	private List<String> m_skusList;
	private String m_skuType;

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

	public String getSkuType()
	{
		return m_skuType;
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

		public Builder setType(String type)
		{
			m_params.m_skuType = type;
			return this;
		}

		public SkuDetailsParams build()
		{
			return m_params;
		}
	}
}
