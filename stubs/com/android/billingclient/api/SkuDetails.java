// Stand-in for Play Billing's SkuDetails (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

public class SkuDetails
{
	private final String m_sku;
	private final String m_price;
	private final String m_priceCurrencyCode;
	private final long m_priceAmountMicros;

	SkuDetails(String sku, String price, String priceCurrencyCode, long priceAmountMicros)
	{
		m_sku = sku;
		m_price = price;
		m_priceCurrencyCode = priceCurrencyCode;
		m_priceAmountMicros = priceAmountMicros;
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getPrice()
	{
		return m_price;
	}

	public String getPriceCurrencyCode()
	{
		return m_priceCurrencyCode;
	}

	public long getPriceAmountMicros()
	{
		return m_priceAmountMicros;
	}
}
