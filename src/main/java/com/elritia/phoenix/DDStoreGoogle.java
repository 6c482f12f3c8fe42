package com.elritia.phoenix;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * Google Play billing implementation of DDStore. Billing calls and their follow-up state changes
 * are funnelled through addAsyncAction so they run in order on the UI thread.
 */
public class DDStoreGoogle extends DDStore
{
	// singleton instance
	private static DDStoreGoogle s_instance = null;

	// IAB objects
	private BillingClient m_billingClient = null;

	// product management
	private SkuDetails[] m_skuDetails = null;

	/**
	 * Set when a billing flow is launched. Cleared when a purchase holding its SKU is handled or
	 * an error is reported for it.
	 */
	private SkuDetails m_activePurchaseSkuDetails = null;

	// async queue
	private ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<>();

	// access singleton
	public static DDStoreGoogle getInstance() { return s_instance; }

	public static DDStoreGoogle createInstance()
	{
		// Each call replaces the singleton and runs initialise() again. getInstance() returns null
		// until this has been called.
		s_instance = new DDStoreGoogle();
		s_instance.initialise();
		return s_instance;
	}

	// callback class for consuming purchases after successful receipt validation
	public class DDStoreConsumeListener implements ConsumeResponseListener {
		private final DDStoreGoogle m_ddStoreGoogle;
		private final String m_transactionID;

		public DDStoreConsumeListener(DDStoreGoogle ddStoreGoogle, String transactionID) {
			m_ddStoreGoogle = ddStoreGoogle;
			m_transactionID = transactionID;
		}

		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			logMsg("DDStoreGoogle.DDConsumeListener.onConsumeResponse(): " + billingResult.getDebugMessage());
			m_ddStoreGoogle.checkResultForUnreachable(billingResult);

			boolean result = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

			// if transaction has already been consumed, thats fine - just report success here
			if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED )
				result = true;

			// Only OK and ITEM_NOT_OWNED count as success; every other code reports failure for
			// this transaction.
			m_ddStoreGoogle.nativeConsumeCompleted(m_transactionID, result);
		}
	}

	// callback class for acknowledging purchases
	public class DDStoreAcknowledgeListener implements AcknowledgePurchaseResponseListener {
		private final DDStoreGoogle m_ddStoreGoogle;
		private final String m_transactionID;

		public DDStoreAcknowledgeListener(DDStoreGoogle ddStoreGoogle, String transactionID) {
			m_ddStoreGoogle = ddStoreGoogle;
			m_transactionID = transactionID;
		}

		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			logMsg("DDStoreGoogle.DDStoreAcknowledgeListener.onAcknowledgePurchaseResponse(): " + billingResult.getDebugMessage());
			m_ddStoreGoogle.checkResultForUnreachable(billingResult);

			boolean result = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

			// an item that is no longer owned is also reported as success here
			if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED )
				result = true;

			// Only OK and ITEM_NOT_OWNED count as success; every other code reports failure for
			// this transaction.
			m_ddStoreGoogle.nativeAcknowledgeCompleted(m_transactionID, result);
		}
	}

	// interface for android Google billing
	// client state listener
	private final BillingClientStateListener m_stateListener = new BillingClientStateListener() {
		@Override
		public void onBillingServiceDisconnected() {
			logMsg("DDStoreGoogle.m_stateListener.onBillingServiceDisconnected()");

			// Nothing reconnects here. The client is restarted on the next setupIAB call, which
			// finds it DISCONNECTED.
			setStoreStateTemporarilyDisconnected();
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			// check whether succeeded or not
			if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
			{
				logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() setting State STORE_STATE_IAB_INIT_SUCCESS");
				setStoreStateIABInitSuccess();
			}
			else
			{
				logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() Billing Response Code was NOT OK");
				setStoreStateIABInitFailed();
			}
		}
	};

    // sku details listener
    private final SkuDetailsResponseListener m_skuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
			logMsg("DDStoreGoogle.m_skuDetailsListener.onSkuDetailsResponse(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK )
			{
				setStoreStateGetPricesFailed();
				return;
			}

			// not every queried product is guaranteed to come back in the response,
			// so missing details must be handled when processing these details

			// make an async request in the queue
			addAsyncAction(() -> {
				// now allocate array of SKUDetails for all items - NULL by default = didnt exist
				int productCount = m_products.size();
				// This array is rebuilt on every successful price response and is index-aligned
				// with m_products. A null entry means that product was not returned. buy() relies
				// on this alignment and on the null entries.
				m_skuDetails = new SkuDetails[productCount];

				// parse the IAB portion of response
				for (SkuDetails skuDetail : skuDetailsList) {
					// Returned SKUs are lowercased before matching, so a product only matches when
					// its m_productID is stored in lowercase. A returned SKU with no match becomes
					// an orphaned product with no SkuDetails entry.
					String productID = convertProductID(skuDetail.getSku());

					// compare to the rest of our reality
					int productIndex;
					boolean foundProduct = false;
					for (productIndex = 0; productIndex < productCount; ++productIndex) {
						Product product = m_products.get(productIndex);
						if (productID.equals(product.m_productID)) {
							product.m_valid = true;
							product.m_price = skuDetail.getPrice();
							product.m_currencyCode = skuDetail.getPriceCurrencyCode();
							// The micros value is the price times one million, so a price of 1.99
							// arrives as 1990000.
							product.m_currencyMicros = skuDetail.getPriceAmountMicros();

							product.m_lastSuccessfulRefreshTime = System.currentTimeMillis();

							foundProduct = true;
							m_skuDetails[productIndex] = skuDetail;

							logMsg("[" + productIndex + "] " + productID + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");

							// terminate loop, move onto next Google product
							break;
						}
					}

					// if not found, create an orphaned one
					if( !foundProduct )
					{
						Product orphanedProduct = new Product();

						orphanedProduct.m_valid = true;
						orphanedProduct.m_productID = productID;
						orphanedProduct.m_price = skuDetail.getPrice();
						orphanedProduct.m_currencyCode = skuDetail.getPriceCurrencyCode();
						orphanedProduct.m_currencyMicros = skuDetail.getPriceAmountMicros();

						orphanedProduct.m_lastSuccessfulRefreshTime = System.currentTimeMillis();

						logMsg("[ORPHAN] " + productID + " = " + orphanedProduct.m_price + " (micro " + orphanedProduct.m_currencyCode + " " + orphanedProduct.m_currencyMicros + ")");
						m_orphanedProducts.add(orphanedProduct);
					}
				}

				// signal success
				setStoreStateGetPricesSuccess();
			});
		}
	};

	// purchases queried response listener for restore
	private final PurchasesResponseListener m_purchasesQueriedRestoreListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
			logMsg("DDStoreGoogle.m_purchasesQueriedRestoreListener.onQueryPurchasesResponse(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ) {
				// An OK response still fails the restore when no products are known, and both
				// failures report the same code.
				doRestoreFailure(IAP_RESTORESTATUS_OS_LEVEL_FAILURE);
				return;
			}

			// sanity check
			if( m_products == null || m_products.size() == 0 )
			{
				// signal error
				doRestoreFailure(IAP_RESTORESTATUS_OS_LEVEL_FAILURE);
				return;
			}

			// send restore request with all owned purchases
			addAsyncAction(() -> {
				// construct all receipts into a JSON array
				JSONArray receiptsArray = new JSONArray();

				for (Purchase purchase : purchaseList) {
					List<String> products = purchase.getSkus();
					for (String product : products) {
						String transid = purchase.getOrderId();
						DDStore.Product ddstoreProduct = getProduct(product);

						// base64 encode receipt
						byte[] unencodedReceipt = purchase.getOriginalJson().getBytes();
						// Base64.DEFAULT wraps lines at 76 characters and ends with a newline. A
						// 100-byte receipt becomes 136 encoded characters, split 76 + 60, plus two
						// newlines, giving 138.
						byte[] encodedReceipt = android.util.Base64.encode(unencodedReceipt, android.util.Base64.DEFAULT);
						String encodedReceiptString = new String(encodedReceipt);

						// add receipt to restore request
						addRestoreReceiptJsonObject(receiptsArray, product, transid, purchase.getDeveloperPayload(), purchase.getPurchaseToken(), ddstoreProduct.m_currencyCode, ddstoreProduct.m_currencyMicros, encodedReceiptString, purchase.getSignature(), true);
					}
				}

				// issue request with array of receipts
				doRestoreRequest(receiptsArray, "GooglePlay");
			});
		}
	};

	// purchases queried response listener for fetching any remaining purchases
	// at time of resume, so that we can process unacknowledged purchases
	private final PurchasesResponseListener m_purchasesQueriedOnResumeListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
			logMsg("DDStoreGoogle.m_purchasesQueriedOnResumeListener.onQueryPurchasesResponse(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			// if the query failed, just log it and return
			if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ) {
				// A failed resume query is dropped without any store-state change. The next
				// resume() call queries again.
				return;
			}

			// sanity check
			if( m_products == null || m_products.size() == 0 )
			{
				return;
			}

			// loop through and process purchases using the client-side purchase handling
			addAsyncAction(() -> {
				// process purchases one by one; this has the same handling as is used onPurchasesUpdated()
				for (Purchase purchase : purchaseList) {
					// client-side purchase processing
					handlePurchase(purchase, purchase.isAcknowledged());
				}
			});
		}
	};

	// purchases queried response listener for processing already owned items
	private final PurchasesResponseListener m_purchasesQueriedProcessAlreadyOwnedItemsListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
			logMsg("DDStoreGoogle.m_purchasesQueriedProcessAlreadyOwnedItemsListener.onQueryPurchasesResponse(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			// if the query failed, report the failure for the active purchase
			if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ) {
				// When the owned-items query fails, the error goes against the active purchase if
				// there is one.
				signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(billingResult.getResponseCode()));
				return;
			}

			// sanity check
			if( m_products == null || m_products.size() == 0 )
			{
				// signal error
				signalPurchaseErrorForActivePurchaseSku(IAP_PURCHASESTATUS_NONSPECIFIC_ERROR);
				return;
			}

			// loop through and process purchases using the client-side purchase handling
			addAsyncAction(() -> {
				// process purchases one by one; this has the same handling as is used onPurchasesUpdated(),
				// so we can simply process all of the currently owned items
				for (Purchase purchase : purchaseList) {
					// client-side purchase processing
					handlePurchase(purchase, purchase.isAcknowledged());
				}
			});
		}
	};

	// purchase updated listener
	private final PurchasesUpdatedListener m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			logMsg("DDStoreGoogle.m_purchasesUpdatedListener.onPurchasesUpdated(): " + billingResult.getDebugMessage());
			checkResultForUnreachable(billingResult);

			// add an async action
			addAsyncAction(() -> {
				// cache response code
				int responseCode = billingResult.getResponseCode();

				if( responseCode == BillingClient.BillingResponseCode.OK && purchases != null  ) {
					for (Purchase purchase : purchases) {
						// client-side purchase processing
						handlePurchase(purchase, purchase.isAcknowledged());
					}
				}
				// if the item is already owned, reprocess all items
				else if( responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ) {
					logMsg("DDStoreGoogle.m_purchasesUpdatedListener.onPurchasesUpdated() Item Already Owned, reprocessing!");
					// Re-querying owned purchases routes the already-owned item through
					// handlePurchase. This gives it the same validation path as a new purchase and
					// clears the active purchase once its SKU is seen.
					m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedProcessAlreadyOwnedItemsListener);
				}
				// purchase could not be made, so report supplied purchases here
				else {
					if (purchases != null) {
						for (Purchase purchase : purchases) {
							// parse Google products into our products
							List<String> skusList = purchase.getSkus();
							for (String googleSku : skusList) {
								doPurchaseError(convertProductID(googleSku), billingResponseToDDStoreError(responseCode));
							}
						}

						// clear active purchase SKU
						m_activePurchaseSkuDetails = null;
					}
					// signal error for fall back
					else {
						// With no purchase list, the error goes against the active purchase, or
						// against a null product ID if none is active.
						signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(responseCode));
					}
				}
			});
		}
	};

	///////////////////////////////////////////
	// IMPLEMENTATION
	// convert product id
	protected String convertProductID(String productID)
	{
		// product ids are compared in lowercase
		return productID.toLowerCase();
	}

	// set up the billing client and report the resulting store state
	protected int setupIAB()
	{
		// if there is an existing billing client, we need to check to ensure we dont disconnect the existing one without creating a new
		if( m_billingClient == null || m_billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED )
		{
			logMsg("DDStoreGoogle.setupIAB() new Billing Client");

			// make a new async action in the queue
			addAsyncAction(() -> {
				// create the googleplay billing class
				Activity activity = DCCore.getInstance().getActivity();
				// Pending purchases must be enabled here for the PENDING branch in handlePurchase
				// to be reachable.
				m_billingClient = BillingClient.newBuilder(activity)
						.setListener(m_purchasesUpdatedListener)
						.enablePendingPurchases()
						.build();

				// start connecting
				m_billingClient.startConnection(m_stateListener);
			});

			return STORE_STATE_IAB_INIT_IN_PROGRESS;
		}
		// we have an existing billing client, so we can be in an INIT in progress state, or in an initialised state
		else
		{
			// A client that lost its connection is restarted in place rather than replaced. This
			// keeps its purchases listener attached.
			if( m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED )
			{
				logMsg("DDStoreGoogle.setupIAB() existing billing client DISCONNECTED");

				// make a new async action in the queue
				addAsyncAction(() -> {
					// this Billing Client disconnected, so it needs restarting here
					m_billingClient.startConnection(m_stateListener);
				});

				return STORE_STATE_IAB_INIT_IN_PROGRESS;
			}
			else if( m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING )
			{
				logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTING");
				return STORE_STATE_IAB_INIT_IN_PROGRESS;
			}
			else if( m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED )
			{
				logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTED");
				return STORE_STATE_IAB_INIT_SUCCESS;
			}
			else
			{
				// Any connection state not handled above falls through to this separate code.
				return STORE_STATE_IAB_INIT_FAILED;
			}
		}
	}

	// query prices for all known products
	protected boolean queryAllProducts()
	{
		if( m_billingClient == null || m_products == null )
		{
			logMsg("DDStoreGoogle.queryAllProducts() early return billingClientNull=" + (m_billingClient == null) + " productsNull=" + (m_products == null));
			// False means nothing was scheduled. True only means the query was queued; its outcome
			// arrives through the store state.
			return false;
		}

		logMsg("DDStoreGoogle.queryAllProducts()");

		// make an async request in the queue
		addAsyncAction(() -> {
			// create a list of all of the products for Google Play
			List<String> productIDs = new ArrayList<String>();

			for( Product product : m_products ) {
				// Null and empty IDs are skipped so the query list never contains them.
				if( product != null && product.m_productID != null && !product.m_productID.isEmpty() )
					productIDs.add(product.m_productID);
			}

			// check we have something to look up, otherwise succeed with empty list
			if( !productIDs.isEmpty() )
			{
				// build Google Play products lookup
				SkuDetailsParams.Builder skuDetailsParams =
						SkuDetailsParams
								.newBuilder()
								.setSkusList(productIDs)
								.setType(BillingClient.SkuType.INAPP);

				// and query the product IDs at google play
				m_billingClient.querySkuDetailsAsync(skuDetailsParams.build(), m_skuDetailsListener);
			}
			else
			{
				// With no product IDs, no query is made and m_skuDetails is left as it was. If it
				// was never allocated, buy, restore and resume keep returning early.
				logMsg("DDStoreGoogle.queryAllProducts() completed successfully");
				setStoreStateGetPricesSuccess();
			}
		});

		return true;
	}

	// restore owned purchases
	protected int restore()
	{
		// initial check
		if( !isReadyToProcessTransactions() )
			return IAP_RESTORESTATUS_STORE_NOT_READY;

		// ensure Google & loads of products have been retrieved
		if( m_billingClient == null || m_products == null || m_skuDetails == null ) {
			return IAP_RESTORESTATUS_STORE_NOT_READY;
		}

		logMsg("DDStoreGoogle.restore()");
		m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedRestoreListener);
		return IAP_RESTORESTATUS_SUCCESS;
	}

	// purchase product
	public int buy(String productID, boolean subscription)
	{
		logMsg("DDStoreGoogle.buy(" + productID + ")");

		// initial check
		if( !isReadyToProcessTransactions() )
			return IAP_PURCHASESTATUS_STORE_NOT_INITIALISED;

		// check Google is ready to query for items and has given us a list of SKU Details
		if( m_billingClient == null || m_products == null || m_skuDetails == null )
			return IAP_PURCHASESTATUS_STORE_NOT_INITIALISED;

		// look up the product
		Product product = getProduct(productID);
		if( product == null || !product.m_valid ) {
			return IAP_PURCHASESTATUS_STORE_NOT_INITIALISED;
		}

		// get index of product, and validate the SkuDetails is set
		int index = getProductIndex(productID);
		// The index is also checked against the array length, because m_products may have grown
		// since the array was allocated at the last price response.
		if( index < 0 || index >= m_skuDetails.length || m_skuDetails[index] == null )
			return IAP_PURCHASESTATUS_STORE_NOT_INITIALISED;

		// add buying async action to launch dialog and asynchronously handle response on the UI thread
		addAsyncAction(() -> {
			// get details of the product we are interested in
			m_activePurchaseSkuDetails = m_skuDetails[index];

			// define the flow parameters with the google item we want to buy
			Activity activity = DCCore.getInstance().getActivity();
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(m_activePurchaseSkuDetails)
					.build();

			// buy the item by launching the dialog
			BillingResult billingResult = m_billingClient.launchBillingFlow(activity, flowParams);

			// check for success
			int responseCode = billingResult.getResponseCode();
			// Only a failure to launch is handled here. A successful launch reports its outcome
			// through m_purchasesUpdatedListener.
			if( responseCode != BillingClient.BillingResponseCode.OK )
			{
				logMsg("DDStoreGoogle.buy() FAILED launching billing flow");
				signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(responseCode));
				m_activePurchaseSkuDetails = null;
			}
		});

		// buy flow has been launched
		return IAP_PURCHASESTATUS_NO_ERROR;
	}


	// consume purchase
	public void consume(String transactionID, String token)
	{
		logMsg("DDStoreGoogle.consume(" + transactionID + ", " + token + ")");

		// stop spending money if not ready
		if( !isReadyToProcessTransactions() )
		{
			logMsg("DDStoreGoogle.consume(..) cannot purchase");
			// Every early exit still reports completion, so each consume call produces exactly one
			// native callback.
			nativeConsumeCompleted(transactionID, false);
			return;
		}

		// this only works when googles client is instantiated
		if( m_billingClient == null )
		{
			logMsg("DDStoreGoogle.consume(..) no billing client");
			nativeConsumeCompleted(transactionID, false);
			return;
		}

		logMsg("DDStoreGoogle.consume(..) adding async action");
		addAsyncAction(() -> {
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(token)
					.build();

			// Inside this lambda, `this` is the store itself. The listener reports back with the
			// transaction ID captured here, not with the token.
			m_billingClient.consumeAsync(consumeParams, new DDStoreConsumeListener(this, transactionID));
		});
	}

	// acknowledge purchase
	public void acknowledge(String transactionID, String token)
	{
		logMsg("DDStoreGoogle.acknowledge(" + transactionID + ", " + token + ")");

		// stop spending money if not ready
		if( !isReadyToProcessTransactions() )
		{
			logMsg("DDStoreGoogle.acknowledge(..) cannot purchase");
			// Every early exit still reports completion, so each acknowledge call produces exactly
			// one native callback.
			nativeAcknowledgeCompleted(transactionID, false);
			return;
		}

		// this only works when googles client is instantiated
		if( m_billingClient == null )
		{
			logMsg("DDStoreGoogle.acknowledge(..) no billing client");
			nativeAcknowledgeCompleted(transactionID, false);
			return;
		}

		logMsg("DDStoreGoogle.acknowledge(..) adding async action");
		addAsyncAction(() -> {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(token)
					.build();

			m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new DDStoreAcknowledgeListener(this, transactionID));
		});
	}

	/**
	 * Resume fetches the full list of purchases and processes them locally, so it handles any
	 * purchases up to when the application was paused that have not yet been processed.
	 *
	 * It runs a sanity check on the whole set of initialisation and returns early if it is not ready
	 * to start processing.
	 */
	public void resume()
	{
		// initial check
		if( !isReadyToProcessTransactions() )
			return;

		// ensure Google & loads of products have been retrieved
		if( m_billingClient == null || m_products == null || m_skuDetails == null ) {
			return;
		}

		logMsg("DDStoreGoogle.resume()");

		// query any outstanding purchases; m_purchasesQueriedOnResumeListener processes them
		m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedOnResumeListener);
	}

	///////////////////////////////////////////
	// PRIVATE STUFF
	// Given the result of a status query, work out whether Google Play is reachable or not
	private void checkResultForUnreachable(BillingResult billingResult)
	{
		// Only these two codes mark the store unreachable. Error codes still count as reachable
		// because the service did answer. Every listener calls this before looking at its own
		// result.
		switch( billingResult.getResponseCode() )
		{
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			{
				logMsg("DDStoreGoogle.checkResultForUnreachable() Is UNREACHABLE");
				setStoreReachable(false);
			}
			break;

			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			case BillingClient.BillingResponseCode.ERROR:
			{
				logMsg("DDStoreGoogle.checkResultForUnreachable() Is in ERROR");
				setStoreReachable(true);
			}
			break;

			default:
			{
				logMsg("DDStoreGoogle.checkResultForUnreachable() Is REACHABLE");
				setStoreReachable(true);
			}
			break;
		}
	}

	// handle purchase
	private void handlePurchase(Purchase purchase, boolean acknowledged)
	{
		// cache purchase state
		int purchaseState = purchase.getPurchaseState();

		logMsg("DDStoreGoogle.handlePurchase(" + purchase.getOrderId() + ", " + acknowledged + ") = " + purchaseState);

		// check state
		if( purchaseState == Purchase.PurchaseState.PURCHASED ) {
			// loop through an parse skus
			List<String> googleSkus = purchase.getSkus();

			for (String googleSku : googleSkus) {
				// client-side purchase processing for known product
				Product product = getProduct(googleSku);
				// The SKU is looked up exactly as Google returned it. A SKU that is unknown or
				// invalid produces an error against the active purchase instead of a validation.
				if (product != null && product.m_valid) {
					// base64 encode receipt
					byte[] unencodedReceipt = purchase.getOriginalJson().getBytes();
					byte[] encodedReceipt = android.util.Base64.encode(unencodedReceipt, android.util.Base64.DEFAULT);
					String encodedReceiptString = new String(encodedReceipt);

					// pass the purchase on for validation
					logMsg("DDStore.doValidatePurchase(null, " + purchase.getOrderId() + ", " + purchase.getDeveloperPayload() + ", " + purchase.getPurchaseToken() + ", " + product.m_currencyCode + ", " + product.m_currencyMicros + ", " + encodedReceiptString + ", " + purchase.getSignature() + ", " + acknowledged + ")");
					// The acknowledged flag travels with the receipt so validation can tell
					// whether the purchase still needs acknowledging. A purchase holding several
					// SKUs is validated once per SKU, each time with the same order ID and
					// receipt.
					doValidatePurchase(googleSku, purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getPurchaseToken(), product.m_currencyCode, product.m_currencyMicros, encodedReceiptString, purchase.getSignature(), acknowledged);
				}
				// unknown error
				else {
					signalPurchaseErrorForActivePurchaseSku(IAP_PURCHASESTATUS_NONSPECIFIC_ERROR);
				}
			}
		}
		// payment is still pending; the purchase is reported as pending
		else if( purchaseState == Purchase.PurchaseState.PENDING ) {
			// loop through an parse skus
			List<String> googleSkus = purchase.getSkus();

			for (String googleSku : googleSkus) {
				logMsg("DDStore.doPendingPurchase(" + googleSku + ", " + purchase.getOrderId() + ")");
				doPendingPurchase(googleSku, purchase.getOrderId());
			}
		}
		// any other state
		else {
			// Any state other than PURCHASED or PENDING reports an error against the active
			// purchase.
			signalPurchaseErrorForActivePurchaseSku(IAP_PURCHASESTATUS_NONSPECIFIC_ERROR);
		}

		// if this purchase contains the active SKU, clear active purchase SKU
		if( m_activePurchaseSkuDetails != null && purchase.getSkus().contains(m_activePurchaseSkuDetails.getSku()) ) {
			// clear active purchase SKU
			m_activePurchaseSkuDetails = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//   Asynchronous Handling
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Adds an action to the asynchronous queue for running in the UI thread.  If
	 * the queue is empty at the time of adding this item, it wakes up the thread
	 * and flushes all queued requests.
	 *
	 * NOTE: Not much locking used here (or elsewhere) because it assumes that
	 * the functions which call in have been marshalled properly and have clear
	 * strategies such as never using the set items.
	 *
	 * @param action is the runnable functionality that needs to be processed
	 *        right now on the UI thread.
	 */
	private void addAsyncAction(Runnable action)
	{
		// cache if queue is empty or not before adding to it
		boolean queueWasEmpty = m_asyncQueue.isEmpty();

		// normal handling - just add to the list whether busy or not
		m_asyncQueue.add(action);

		// if queue was empty, then kickoff the thread processing
		if( queueWasEmpty )
		{
			// The drain is posted only when the queue was empty before the add. Any action added
			// while a drain is running is picked up by that same loop, so actions always run one
			// at a time, on the UI thread, in the order they were added. The emptiness check must
			// stay before the add; checked afterwards, the queue is never empty and no drain would
			// ever be posted.
			DCCore.runOnUiThread(() -> {
				// loop through all the actions queued and process them now
				while (!m_asyncQueue.isEmpty())
				{
					// pull runnable out of the queue and run it
					m_asyncQueue.remove().run();
				}
            });
		}
	}

	// convenience function for signalling the active purchase SKU in an async manner
	private void signalPurchaseErrorForActivePurchaseSku(int error) {
		if( m_activePurchaseSkuDetails != null ) {
			// Clearing the active purchase after reporting means at most one error is reported per
			// active purchase. The SKU is passed as Google returned it, without convertProductID.
			doPurchaseError(m_activePurchaseSkuDetails.getSku(), error);
			m_activePurchaseSkuDetails = null;
		}
		else {
			// With no active purchase, the error carries a null product ID.
			doPurchaseError(null, error);
		}
	}

	// Returns IAP codes for Android
	private int billingResponseToDDStoreError(int billingResponseCode)
	{
		// translate to DDStore errors
		switch( billingResponseCode )
		{
			case BillingClient.BillingResponseCode.OK:
			{
				return IAP_PURCHASESTATUS_NO_ERROR;
			}

			case BillingClient.BillingResponseCode.USER_CANCELED:
			{
				return IAP_PURCHASESTATUS_STORE_USER_CANCELLED;
			}

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			{
				return IAP_PURCHASESTATUS_STORE_CONNECTION_ISSUE;
			}

			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			{
				return IAP_PURCHASESTATUS_STORE_PRODUCT_UNAVAILABLE;
			}

			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			case BillingClient.BillingResponseCode.ERROR:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}

			default:
			{
				return IAP_PURCHASESTATUS_NONSPECIFIC_ERROR;
			}
		}
	}
}
