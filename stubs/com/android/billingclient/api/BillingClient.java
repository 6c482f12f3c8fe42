// Stand-in for Play Billing's BillingClient (billing 4.0.0 needs the Play Store's billing service, which these machines lack).
// It acts as a store where nothing is paid: a billing flow ends cancelled unless a test calls setNextPurchaseState.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one in-memory store shared by every client in the process until reset; unlike the real
 * client, startConnection always succeeds, and the queries, consume and acknowledge answer without
 * checking the connection, where the real one reports SERVICE_DISCONNECTED.
 */
public class BillingClient
{
	public interface BillingResponseCode
	{
		int SERVICE_TIMEOUT = -3;
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface ConnectionState
	{
		int DISCONNECTED = 0;
		int CONNECTING = 1;
		int CONNECTED = 2;
		int CLOSED = 3;
	}

	public interface SkuType
	{
		String INAPP = "inapp";
	}

	// the store's side: catalogue by SKU, owned (PURCHASED, not consumed) purchases by token
	private static final Map<String, SkuDetails> s_catalogue = new LinkedHashMap<>();
	private static final Map<String, Purchase> s_owned = new LinkedHashMap<>();
	private static int s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
	private static int s_purchaseCounter = 0;

	private final PurchasesUpdatedListener m_purchasesUpdatedListener;
	private int m_connectionState = ConnectionState.DISCONNECTED;

	private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
	{
		m_purchasesUpdatedListener = purchasesUpdatedListener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static class Builder
	{
		private PurchasesUpdatedListener m_listener;

		private Builder()
		{
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			m_listener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		/**
		 * Builds with no checks; the real builder throws IllegalArgumentException without a
		 * listener or enablePendingPurchases.
		 */
		public BillingClient build()
		{
			return new BillingClient(m_listener);
		}
	}

	// store console: list a product
	public static void addToCatalogue(String sku, String price, String priceCurrencyCode, long priceAmountMicros)
	{
		s_catalogue.put(sku, new SkuDetails(sku, price, priceCurrencyCode, priceAmountMicros));
	}

	// store console: the next billing flow ends with a purchase in this state (PURCHASED or PENDING)
	public static void setNextPurchaseState(int purchaseState)
	{
		s_nextPurchaseState = purchaseState;
	}

	// store console: forget the catalogue, owned purchases and the next-state setting
	public static void reset()
	{
		s_catalogue.clear();
		s_owned.clear();
		s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
	}

	public int getConnectionState()
	{
		return m_connectionState;
	}

	public void startConnection(BillingClientStateListener listener)
	{
		m_connectionState = ConnectionState.CONNECTING;
		post(() ->
		{
			m_connectionState = ConnectionState.CONNECTED;
			listener.onBillingSetupFinished(result(BillingResponseCode.OK));
		});
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
	{
		post(() ->
		{
			List<SkuDetails> found = new ArrayList<>();
			for (String sku : params.getSkusList())
			{
				if (s_catalogue.containsKey(sku))
					found.add(s_catalogue.get(sku));
			}
			listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		if (m_connectionState != ConnectionState.CONNECTED)
			return result(BillingResponseCode.SERVICE_DISCONNECTED);

		int purchaseState = s_nextPurchaseState;
		s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
		String sku = params.getSkuDetails().getSku();
		// A PENDING purchase is reported once and never turns PURCHASED, as a real one does once
		// paid.
		post(() ->
		{
			if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE)
			{
				m_purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
				return;
			}
			int n = ++s_purchaseCounter;
			Purchase purchase = new Purchase(sku, "GPA.0000-" + n, "token-" + n, purchaseState);
			if (purchaseState == Purchase.PurchaseState.PURCHASED)
				s_owned.put(purchase.getPurchaseToken(), purchase);
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(purchase);
			m_purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
		});
		return result(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
	{
		// Ignores skuType and lists only PURCHASED, unconsumed purchases; the real query also
		// returns pending ones.
		post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(s_owned.values())));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
	{
		String token = params.getPurchaseToken();
		post(() ->
		{
			int code = s_owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
			listener.onConsumeResponse(result(code), token);
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
	{
		String token = params.getPurchaseToken();
		post(() ->
		{
			Purchase purchase = s_owned.get(token);
			if (purchase != null)
				purchase.setAcknowledged();
			listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
		});
	}

	private static BillingResult result(int responseCode)
	{
		return new BillingResult(responseCode, "stand-in billing: response " + responseCode);
	}

	// answers arrive later on the main thread, as the real client's callbacks do
	private static void post(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
