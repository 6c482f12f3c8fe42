/*
 * Checks DDStoreGoogle against the billing catalogue through its native calls. It covers product
 * prices and adoption, micros converted to a currency's smallest unit, and each purchase outcome.
 * It also checks consume and acknowledge, restore receipts, revalidation on resume, and the
 * setup-retry and reconnect delays. Each test launches the activity with two GBP products listed.
 * readyStore and tick drive the store's update loop together with the main looper until the store
 * is initialised.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.List;

import nativehost.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class StoreTest extends HostTest
{
	private DDStoreGoogle store;

	@Before
	public void listCatalogue()
	{
		launch();
		// The catalogue is filled before any store is created, so setupProducts finds these
		// products.
		BillingClient.addToCatalogue("coins_small", "£0.99", "GBP", 990000);
		BillingClient.addToCatalogue("coins_large", "£4.99", "GBP", 4990000);
	}

	// creates the store as the engine does and ticks it until it is fully initialised
	static DDStoreGoogle readyStore(String... productIDs)
	{
		DDStoreGoogle store = DDStoreGoogle.createInstance();
		store.setupProducts(7, productIDs);
		tick(store);
		return store;
	}

	static void tick(DDStoreGoogle store)
	{
		// Each of the six rounds lets update() advance the store, then runs the billing callbacks
		// it posted.
		for (int i = 0; i < 6; i++)
		{
			store.update();
			idle();
		}
	}

	private static List<Object[]> calls(String name)
	{
		return NativeSide.calls(name);
	}

	// buys coins_small with the next billing flow ending in purchaseState (0: the default cancel)
	private void buy(int purchaseState)
	{
		// 0 leaves the next flow at its default outcome, which is a cancel.
		if (purchaseState != 0)
		{
			BillingClient.setNextPurchaseState(purchaseState);
		}
		// 0 means the billing flow started. The outcome arrives during the ticks.
		assertEquals(0, store.buy("coins_small", false));
		tick(store);
	}

	// Prices of the listed SKUs, the unlisted one invalid, formatting and adoption
	@Test
	public void catalogueFillsProductPrices()
	{
		store = readyStore("coins_small", "coins_large", "coins_missing");
		// Once setup completes, the store enables purchases on the native side with true.
		assertArrayEquals(new Object[] { true }, calls("nativeEnableIAP").get(0));
		assertEquals("£0.99", store.getProductPrice("coins_small"));
		assertEquals("GBP", store.getProductPriceCurrencyName("coins_large"));
		assertEquals(4.99, store.getProductPriceCurrencyValue("coins_large"), 1e-9);
		assertFalse(store.getProduct("coins_missing").m_valid);
		// A product missing from the catalogue stays invalid and has a null price.
		assertNull(store.getProductPrice("coins_missing"));
		// 2.5 is formatted in the catalogue's currency, giving £2.50.
		assertEquals("£2.50", store.getPrice(2.5));

		BillingClient.addToCatalogue("coins_new", "£9.99", "GBP", 9990000);
		// The ID is adopted in upper case, and the price is then found under the lower-case ID.
		store.adoptProduct("COINS_NEW");
		tick(store);
		assertEquals("£9.99", store.getProductPrice("coins_new"));
	}

	@Test
	public void microsConvertToTheCurrencysSmallestUnit()
	{
		// USD has two decimals: 990000 micros are 0.99 dollars, which is 99 cents.
		assertEquals(99, DDStore.convertMicrosToLeastSignificant("USD", 990000));
		// JPY has no decimals: 120000000 micros are 120 yen.
		assertEquals(120, DDStore.convertMicrosToLeastSignificant("JPY", 120000000));
		// CLF has four decimals: 1234500 micros are 1.2345, which is 12345 units.
		assertEquals(12345, DDStore.convertMicrosToLeastSignificant("CLF", 1234500));
		// For XXX the micros come back unchanged.
		assertEquals(990000, DDStore.convertMicrosToLeastSignificant("XXX", 990000));
	}

	// A paid purchase is validated with its receipt; cancel, pending and a refused receipt
	@Test
	public void buyValidatesAPurchaseAndReportsTheOtherOutcomes() throws Exception
	{
		store = DDStoreGoogle.createInstance();
		// Before setup the store refuses to buy and returns 3.
		assertEquals(3, store.buy("coins_small", false));
		store = readyStore("coins_small");

		buy(Purchase.PurchaseState.PURCHASED);
		// The validation call carries the product ID at index 0, the order ID at index 1, the
		// purchase token at index 3 and the Base64 JSON receipt at index 6.
		Object[] validation = calls("nativeValidatePurchase").get(0);
		assertEquals("coins_small", validation[0]);
		JSONObject receipt = new JSONObject(new String(Base64.decode((String) validation[6], Base64.DEFAULT)));
		assertEquals(validation[1], receipt.getString("orderId"));
		assertEquals(validation[3], receipt.getString("purchaseToken"));
		assertTrue(calls("nativePurchaseError").isEmpty());

		buy(0);
		// A cancelled flow reports a purchase error with code 6.
		assertArrayEquals(new Object[] { "coins_small", 6 }, calls("nativePurchaseError").get(0));

		buy(Purchase.PurchaseState.PENDING);
		assertEquals("coins_small", calls("nativePendingPurchase").get(0)[0]);

		NativeSide.setValidationResult(13);
		buy(Purchase.PurchaseState.PURCHASED);
		// With the native validation answering 13, the error carries 13. It is the second error
		// recorded, after the cancel's.
		assertArrayEquals(new Object[] { "coins_small", 13 }, calls("nativePurchaseError").get(1));
	}

	// An owned token and an unknown one both complete; before the store is ready they fail
	@Test
	public void consumeAndAcknowledgeReportCompletion()
	{
		store = DDStoreGoogle.createInstance();
		store.consume("tx0", "token");
		store.acknowledge("tx0", "token");
		assertArrayEquals(new Object[] { "tx0", false }, calls("nativeConsumeCompleted").get(0));
		// Before the store is ready, both consume and acknowledge report completion with false.
		assertArrayEquals(new Object[] { "tx0", false }, calls("nativeAcknowledgeCompleted").get(0));

		store = readyStore("coins_small");
		buy(Purchase.PurchaseState.PURCHASED);
		String token = (String) calls("nativeValidatePurchase").get(0)[3];
		store.acknowledge("tx1", token);
		store.consume("tx1", token);
		store.consume("tx2", "unknown-token");
		idle();
		assertArrayEquals(new Object[] { "tx1", true }, calls("nativeAcknowledgeCompleted").get(1));
		assertArrayEquals(new Object[] { "tx1", true }, calls("nativeConsumeCompleted").get(1));
		// The owned token and an unknown one both complete with true.
		assertArrayEquals(new Object[] { "tx2", true }, calls("nativeConsumeCompleted").get(2));
	}

	// The receipt lists each owned purchase
	@Test
	public void restoreDeliversAReceiptOfOwnedPurchases() throws Exception
	{
		store = DDStoreGoogle.createInstance();
		// Restore before setup returns 6, not the 3 that buy returns.
		assertEquals(6, store.restore());
		store = readyStore("coins_small", "coins_large");
		buy(Purchase.PurchaseState.PURCHASED);

		assertEquals(0, store.restore());
		tick(store);
		Object[] restored = calls("nativeRestoreSuccessfullyCompleted").get(0);
		assertEquals("GooglePlay", restored[1]);
		JSONObject receipt = new JSONObject(new String(Base64.decode((String) restored[0], Base64.DEFAULT)));
		JSONObject purchase = receipt.getJSONArray("Purchases").getJSONObject(0);
		// Only the one purchase made is listed, although two products are set up.
		assertEquals(1, receipt.getJSONArray("Purchases").length());
		assertEquals("coins_small", purchase.getString("ProductID"));
		// The receipt's transaction ID is the order ID that was validated earlier.
		assertEquals(calls("nativeValidatePurchase").get(0)[1], purchase.getString("TransactionID"));
	}

	// An owned purchase is validated again when the activity resumes
	@Test
	public void resumeValidatesOutstandingPurchases() throws Exception
	{
		// Lifecycle events are held until initialisation, so without this the resume would not
		// reach DCCore.resume and the store.
		finishInitialisation();
		store = readyStore("coins_small");
		buy(Purchase.PurchaseState.PURCHASED);
		assertEquals(1, calls("nativeValidatePurchase").size());

		controller.pause().resume();
		tick(store);
		// Pause and resume make DCCore.resume call the store's resume, which validates the owned
		// purchase again.
		assertEquals(2, calls("nativeValidatePurchase").size());
	}

	// The state rules: a failed setup waits its retry delay, a disconnect waits a minute, a second
	// disconnect reconnects at once
	@Test
	public void storeRetriesAndReconnectsAfterTheirDelays()
	{
		store = DDStoreGoogle.createInstance();
		store.setupProducts(7, new String[] { "coins_small" });
		// One update starts setup before it is marked as failed.
		store.update();
		store.setStoreStateIABInitFailed();
		tick(store);
		assertTrue(calls("nativeEnableIAP").isEmpty());
		// Advancing the main looper's clock by 11 seconds passes the retry delay, so the following
		// ticks complete setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		tick(store);
		assertArrayEquals(new Object[] { true }, calls("nativeEnableIAP").get(0));

		store.setStoreStateTemporarilyDisconnected();
		// A disconnect disables purchases on the native side at once.
		assertArrayEquals(new Object[] { false }, calls("nativeEnableIAP").get(1));
		tick(store);
		assertEquals(2, calls("nativeEnableIAP").size());
		// Within the minute nothing happens. Advancing 61 seconds lets the reconnect run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		tick(store);
		assertArrayEquals(new Object[] { true }, calls("nativeEnableIAP").get(2));

		store.setStoreStateTemporarilyDisconnected();
		store.setStoreStateTemporarilyDisconnected();
		tick(store);
		// A second disconnect right after the first adds two calls in total, with no need to
		// advance the clock.
		assertEquals(5, calls("nativeEnableIAP").size());
	}
}
