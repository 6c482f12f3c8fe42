// Stand-in for Play Billing's Purchase (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the real Purchase, a fixed snapshot, acknowledging flips isAcknowledged on the stored
 * object, which earlier references share.
 */
public class Purchase
{
	public interface PurchaseState
	{
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final ArrayList<String> m_skus = new ArrayList<>();
	private final String m_orderId;
	private final String m_purchaseToken;
	private final int m_purchaseState;
	private final String m_originalJson;
	private boolean m_acknowledged = false;

	Purchase(String sku, String orderId, String purchaseToken, int purchaseState)
	{
		m_skus.add(sku);
		m_orderId = orderId;
		m_purchaseToken = purchaseToken;
		m_purchaseState = purchaseState;
		try
		{
			m_originalJson = new JSONObject()
					.put("orderId", orderId)
					.put("productId", sku)
					.put("purchaseToken", purchaseToken)
					.put("purchaseState", purchaseState)
					.put("purchaseTime", System.currentTimeMillis())
					.toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	void setAcknowledged()
	{
		m_acknowledged = true;
	}

	public ArrayList<String> getSkus()
	{
		return m_skus;
	}

	public String getOrderId()
	{
		return m_orderId;
	}

	public String getPurchaseToken()
	{
		return m_purchaseToken;
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	public String getSignature()
	{
		// Empty, unlike the real signature.
		return "";
	}

	public String getDeveloperPayload()
	{
		return "";
	}

	public int getPurchaseState()
	{
		return m_purchaseState;
	}

	public boolean isAcknowledged()
	{
		return m_acknowledged;
	}
}
