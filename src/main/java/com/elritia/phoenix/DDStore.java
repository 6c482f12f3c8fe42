/*
 * Keeps an in-app purchase store for the native game layer: a product list with prices, a
 * connection state machine, and queues of purchase and restore results. The host calls
 * initialise(), then setupProducts(), then update() repeatedly. Each update moves the state
 * machine through connecting (setupIAB), fetching prices (queryAllProducts) and full
 * initialisation, with timed retries, and passes at most one item from each queue to native code.
 * Subclasses implement the store-specific abstract methods and report outcomes through the
 * setStoreState* callbacks and the do* methods, which only enqueue. Native IAP is switched on or
 * off whenever the state crosses the fully-initialised boundary.
 */
package com.elritia.phoenix;

import android.util.Base64;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete store subclass supplies buy, restore, consume, acknowledge, setupIAB and
 * queryAllProducts; this base class keeps the shared state and timing.
 */
public abstract class DDStore
{
    protected static final boolean DEBUG = false;

    /////////////////////////////////////////////////////////
    // Errors
    protected final static int IAP_PURCHASESTATUS_NO_ERROR = 0;
    /**
     * Purchase status codes are passed to nativePurchaseError; any nonzero result from
     * nativeValidatePurchase is routed there as well.
     */
    protected final static int IAP_PURCHASESTATUS_NONSPECIFIC_ERROR = 1;
    protected final static int IAP_PURCHASESTATUS_USER_ACCOUNT_NOT_READY = 2;
    protected final static int IAP_PURCHASESTATUS_STORE_NOT_INITIALISED = 3;
    protected final static int IAP_PURCHASESTATUS_STORE_CONNECTION_ISSUE = 4;
    protected final static int IAP_PURCHASESTATUS_STORE_PRODUCT_UNAVAILABLE = 5;
    protected final static int IAP_PURCHASESTATUS_STORE_USER_CANCELLED = 6;
    protected final static int IAP_PURCHASESTATUS_STORE_PENDING_EXTERNAL_APPROVAL = 7;
    protected final static int IAP_PURCHASESTATUS_STORE_PAYMENT_FAILED = 8;
    protected final static int IAP_PURCHASESTATUS_STORE_POLICY_NEEDS_APPROVAL = 9;
    protected final static int IAP_PURCHASESTATUS_BENEFIT_ALREADY_RECEIVED = 10;
    protected final static int IAP_PURCHASESTATUS_VALIDATION_NETWORK_ERROR = 11;
    protected final static int IAP_PURCHASESTATUS_VALIDATION_TEMPORARY_FAILURE = 12;
    protected final static int IAP_PURCHASESTATUS_VALIDATION_INVALID = 13;
    protected final static int IAP_PURCHASESTATUS_VALIDATION_TRANSACTION_OBJECT_INVALID = 14;

    /**
     * Restore status codes are accepted by doRestoreFailure, but the native restore-failure call
     * takes no code, so the value is dropped when the queue is drained.
     */
    protected final static int IAP_RESTORESTATUS_SUCCESS = 0;
    protected final static int IAP_RESTORESTATUS_OS_LEVEL_FAILURE = 1;
    protected final static int IAP_RESTORESTATUS_NETWORK_ERROR = 2;
    protected final static int IAP_RESTORESTATUS_CLOUDSERVICES_ERROR = 3;
    protected final static int IAP_RESTORESTATUS_NOT_SUPPORTED_BY_STORE = 4;
    protected final static int IAP_RESTORESTATUS_USER_ACCOUNT_NOT_READY = 5;
    protected final static int IAP_RESTORESTATUS_STORE_NOT_READY = 6;
    /////////////////////////////////////////////////////////

    private final static long STORE_RETRY_DELAY_MS = 10000L; // 10 seconds
    /**
     * Waiting time before reconnecting after a temporary disconnect, measured from the moment that
     * state is entered.
     */
    private final static long STORE_REINITIALISE_DELAY_MS = 60000L; // 60 seconds
    /**
     * An unpriced product whose last query attempt is older than this triggers a refresh while
     * fully initialised.
     */
    private final static long STORE_INCOMPLETE_PRODUCTS_REFRESH_INTERVAL = 3600000L; // 60 minutes
    private final static long STORE_PRICES_REFRESH_INTERVAL_MS = 7200000L; // 2 hours
    /**
     * The retry interval after a failed refresh, applied once the store is fully initialised;
     * failures during the first price fetch retry on the 10 second delay instead.
     */
    private final static long STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS = 3600000L; // 1 hour

    /**
     * The numeric order of these states is part of the logic: isPricingAvailable,
     * isStoreFullyInitialised, setStoreState and setStoreStateTemporarilyDisconnected compare them
     * with < and >, so renumbering or inserting a state changes behaviour.
     */
    protected static final int STORE_STATE_NOT_INITIALISED = 0;
    protected static final int STORE_STATE_PRODUCTS_LISTED = 1; // Internal product list populated.
    protected static final int STORE_STATE_IAB_INIT = 2; // We are waiting to connect to the in-app store.
    protected static final int STORE_STATE_IAB_INIT_IN_PROGRESS = 3;
    protected static final int STORE_STATE_IAB_INIT_FAILED = 4;
    protected static final int STORE_STATE_IAB_INIT_SUCCESS = 5; // Connection to store successfully established.
    protected static final int STORE_STATE_GET_PRICES = 6;
    protected static final int STORE_STATE_GET_PRICES_IN_PROGRESS = 7;
    protected static final int STORE_STATE_GET_PRICES_FAILED = 8;
    protected static final int STORE_STATE_GET_PRICES_SUCCESS = 9;
    protected static final int STORE_STATE_IAB_TEMP_DISCONNECT = 10; // We were temporarily disconnected from the store.
    protected static final int STORE_STATE_FULLY_INITIALISED = 11;
    protected static final int STORE_STATE_FULLY_INITIALISED_REFRESHING = 12;

    /**
     * Changed only through setStoreState, which also toggles native IAP and arms the retry timers.
     */
    private int m_storeState = STORE_STATE_NOT_INITIALISED;
    /**
     * Starts true; once cleared by setStoreReachable(false), updateStoreState sets it back to true
     * as soon as DCCore's reachability reports reachable.
     */
    private boolean m_storeReachable = true;
    /**
     * m_retryTime, m_reinitStoreTime and m_refreshPricesTime hold absolute
     * System.currentTimeMillis() deadlines, not durations.
     */
    private long m_retryTime = 0;
    private long m_reinitStoreTime = 0;
    private long m_refreshPricesTime = 0;

    private int m_gameID = 0;

    /**
     * One store item; m_valid stays false and m_currencyMicros stays -1 until store data fills
     * them in.
     */
    protected class Product
    {
        public boolean m_valid;
        public String m_productID;
        public String m_price;
        public String m_currencyCode;
        public long m_currencyMicros;
        /**
         * Stamped by startQueryAllProducts and read by anyProductsNeedImmediateRefresh to space
         * out retries for unpriced products.
         */
        public long m_lastAttemptRefreshTime;
        public long m_lastSuccessfulRefreshTime;
    }

    /**
     * Both lists are null until setupProducts runs; adoptProduct, getProductIndex and getPrice
     * need them to exist.
     */
    protected List<Product> m_products = null;
    protected List<Product> m_orphanedProducts = null;

    /**
     * The queued request types carry a purchase or restore result from whatever thread reports it
     * to update(), which hands it to native code.
     */
    private class ValidateRequest
    {
        public String productID;
        public String transactionID;
        public String payload;
        public String token;
        public String currency;
        public long   currencyMicros;
        public String customData1;
        public String customData2;
        public boolean restore;
    }

    private class PendingRequest
    {
        public String productID;
        public String transactionID;
    }

    private class ErrorRequest
    {
        public String productID;
        public int errorCode;
    }

    private class RestoreRequest
    {
        public String receiptData;
        public String receiptType;
    }

    private class RestoreErrorRequest
    {
        public int errorCode;
    }

    /**
     * Concurrent queues let store callbacks enqueue while update() drains them; each update
     * removes at most one element per queue.
     */
    private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();
    private ConcurrentLinkedQueue<PendingRequest> m_pendingRequestQueue = new ConcurrentLinkedQueue<PendingRequest>();
    private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();
    private ConcurrentLinkedQueue<RestoreRequest> m_restoreRequestQueue = new ConcurrentLinkedQueue<RestoreRequest>();
    private ConcurrentLinkedQueue<RestoreErrorRequest> m_restoreErrorQueue = new ConcurrentLinkedQueue<RestoreErrorRequest>();
    /**
     * Maps an ISO 4217 code to its number of minor-unit digits; convertMicrosToLeastSignificant
     * uses it to scale micros.
     */
    private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;

    static
    {
        // Define the number of decimal places for each currency (ISO 4217).
        Map<String, Integer> currencyMap = new HashMap<String, Integer>();
        // With 4 digits the divisor is 10^(6-4) = 100, so 12,345,600 micros becomes 123456 minor
        // units.
        currencyMap.put("CLF", 4);

        currencyMap.put("BHD", 3);
        currencyMap.put("IQD", 3);
        currencyMap.put("JOD", 3);
        currencyMap.put("KWD", 3);
        currencyMap.put("LYD", 3);
        currencyMap.put("OMR", 3);
        currencyMap.put("TND", 3);

        currencyMap.put("AED", 2);
        currencyMap.put("AFN", 2);
        currencyMap.put("ALL", 2);
        currencyMap.put("AMD", 2);
        currencyMap.put("ANG", 2);
        currencyMap.put("AOA", 2);
        currencyMap.put("ARS", 2);
        currencyMap.put("AUD", 2);
        currencyMap.put("AWG", 2);
        currencyMap.put("AZN", 2);
        currencyMap.put("BAM", 2);
        currencyMap.put("BBD", 2);
        currencyMap.put("BDT", 2);
        currencyMap.put("BGN", 2);
        currencyMap.put("BMD", 2);
        currencyMap.put("BND", 2);
        currencyMap.put("BOB", 2);
        currencyMap.put("BOV", 2);
        currencyMap.put("BRL", 2);
        currencyMap.put("BSD", 2);
        currencyMap.put("BTN", 2);
        currencyMap.put("BWP", 2);
        currencyMap.put("BZD", 2);
        currencyMap.put("CAD", 2);
        currencyMap.put("CDF", 2);
        currencyMap.put("CHE", 2);
        currencyMap.put("CHF", 2);
        currencyMap.put("CHW", 2);
        currencyMap.put("CNY", 2);
        currencyMap.put("COP", 2);
        currencyMap.put("COU", 2);
        currencyMap.put("CRC", 2);
        currencyMap.put("CUC", 2);
        currencyMap.put("CUP", 2);
        currencyMap.put("CZK", 2);
        currencyMap.put("DKK", 2);
        currencyMap.put("DOP", 2);
        currencyMap.put("DZD", 2);
        currencyMap.put("EGP", 2);
        currencyMap.put("ERN", 2);
        currencyMap.put("ETB", 2);
        currencyMap.put("EUR", 2);
        currencyMap.put("FJD", 2);
        currencyMap.put("FKP", 2);
        currencyMap.put("GBP", 2);
        currencyMap.put("GEL", 2);
        currencyMap.put("GHS", 2);
        currencyMap.put("GIP", 2);
        currencyMap.put("GMD", 2);
        currencyMap.put("GTQ", 2);
        currencyMap.put("GYD", 2);
        currencyMap.put("HKD", 2);
        currencyMap.put("HNL", 2);
        currencyMap.put("HRK", 2);
        currencyMap.put("HTG", 2);
        currencyMap.put("HUF", 2);
        currencyMap.put("IDR", 2);
        currencyMap.put("ILS", 2);
        currencyMap.put("INR", 2);
        currencyMap.put("IRR", 2);
        currencyMap.put("JMD", 2);
        currencyMap.put("KES", 2);
        currencyMap.put("KGS", 2);
        currencyMap.put("KHR", 2);
        currencyMap.put("KPW", 2);
        currencyMap.put("KYD", 2);
        currencyMap.put("KZT", 2);
        currencyMap.put("LAK", 2);
        currencyMap.put("LBP", 2);
        currencyMap.put("LKR", 2);
        currencyMap.put("LRD", 2);
        currencyMap.put("LSL", 2);
        currencyMap.put("MAD", 2);
        currencyMap.put("MDL", 2);
        currencyMap.put("MKD", 2);
        currencyMap.put("MMK", 2);
        currencyMap.put("MNT", 2);
        currencyMap.put("MOP", 2);
        currencyMap.put("MUR", 2);
        currencyMap.put("MVR", 2);
        currencyMap.put("MWK", 2);
        currencyMap.put("MXN", 2);
        currencyMap.put("MXV", 2);
        currencyMap.put("MYR", 2);
        currencyMap.put("MZN", 2);
        currencyMap.put("NAD", 2);
        currencyMap.put("NGN", 2);
        currencyMap.put("NIO", 2);
        currencyMap.put("NOK", 2);
        currencyMap.put("NPR", 2);
        currencyMap.put("NZD", 2);
        currencyMap.put("PAB", 2);
        currencyMap.put("PEN", 2);
        currencyMap.put("PGK", 2);
        currencyMap.put("PHP", 2);
        currencyMap.put("PKR", 2);
        currencyMap.put("PLN", 2);
        currencyMap.put("QAR", 2);
        currencyMap.put("RON", 2);
        currencyMap.put("RSD", 2);
        currencyMap.put("RUB", 2);
        currencyMap.put("SAR", 2);
        currencyMap.put("SBD", 2);
        currencyMap.put("SCR", 2);
        currencyMap.put("SDG", 2);
        currencyMap.put("SEK", 2);
        currencyMap.put("SGD", 2);
        currencyMap.put("SHP", 2);
        currencyMap.put("SLL", 2);
        currencyMap.put("SOS", 2);
        currencyMap.put("SRD", 2);
        currencyMap.put("SSP", 2);
        currencyMap.put("STD", 2);
        currencyMap.put("SYP", 2);
        currencyMap.put("SZL", 2);
        currencyMap.put("THB", 2);
        currencyMap.put("TJS", 2);
        currencyMap.put("TMT", 2);
        currencyMap.put("TOP", 2);
        currencyMap.put("TRY", 2);
        currencyMap.put("TTD", 2);
        currencyMap.put("TWD", 2);
        currencyMap.put("TZS", 2);
        currencyMap.put("UAH", 2);
        currencyMap.put("USD", 2);
        currencyMap.put("USN", 2);
        currencyMap.put("USS", 2);
        currencyMap.put("UYU", 2);
        currencyMap.put("UZS", 2);
        currencyMap.put("VEF", 2);
        currencyMap.put("WST", 2);
        currencyMap.put("XCD", 2);
        currencyMap.put("YER", 2);
        currencyMap.put("ZAR", 2);
        currencyMap.put("ZMW", 2);

        currencyMap.put("MGA", 1);
        currencyMap.put("MRO", 1);

        currencyMap.put("BIF", 0);
        currencyMap.put("BYR", 0);
        currencyMap.put("CLP", 0);
        currencyMap.put("CVE", 0);
        currencyMap.put("DJF", 0);
        currencyMap.put("GNF", 0);
        currencyMap.put("ISK", 0);
        currencyMap.put("JPY", 0);
        currencyMap.put("KMF", 0);
        currencyMap.put("KRW", 0);
        currencyMap.put("PYG", 0);
        currencyMap.put("RWF", 0);
        currencyMap.put("UGX", 0);
        currencyMap.put("UYI", 0);
        currencyMap.put("VND", 0);
        currencyMap.put("VUV", 0);
        currencyMap.put("XAF", 0);
        currencyMap.put("XOF", 0);
        currencyMap.put("XPF", 0);

        // Wrapped as unmodifiable so the shared static table cannot change after class
        // initialisation.
        ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(currencyMap);
    }

    protected DDStore()
    {
        logMsg("DDStore.<init>()");
    }

    /**
     * Resets to state 0, which updateStoreState ignores, so nothing happens until setupProducts
     * moves the state to PRODUCTS_LISTED.
     */
    protected void initialise()
    {
        logMsg("DDStore.setup()");

        setStoreState(STORE_STATE_NOT_INITIALISED);

        nativeInit();
    }

    /**
     * Runs one step of the state machine first, then forwards at most one item from each queue in
     * a fixed order: validation, pending, error, restore success, restore failure.
     */
    public void update()
    {
        updateStoreState();

        // Process queued requests.
        if (!m_validateRequestQueue.isEmpty())
        {
            ValidateRequest p = m_validateRequestQueue.remove();

            int result = nativeValidatePurchase(p.productID, p.transactionID, p.payload, p.token, p.currency, p.currencyMicros, p.customData1, p.customData2, p.restore);

            // A failed validation is put on the error queue, which this same call drains next, so
            // the error reaches native code now unless older errors are ahead of it.
            if (result != IAP_PURCHASESTATUS_NO_ERROR)
            {
                doPurchaseError(p.productID, result);
            }
        }

        if (!m_pendingRequestQueue.isEmpty())
        {
            PendingRequest p = m_pendingRequestQueue.remove();
            nativePendingPurchase(p.productID, p.transactionID);
        }

        if (!m_errorRequestQueue.isEmpty())
        {
            ErrorRequest e = m_errorRequestQueue.remove();
            nativePurchaseError(e.productID, e.errorCode);
        }

        if (!m_restoreRequestQueue.isEmpty())
        {
            RestoreRequest r = m_restoreRequestQueue.remove();
            nativeRestoreSuccessfullyCompleted(r.receiptData, r.receiptType);
        }

        if (!m_restoreErrorQueue.isEmpty())
        {
            // The queued error code is discarded here because nativeRestoreFailedToComplete takes
            // no arguments.
            m_restoreErrorQueue.remove();
            nativeRestoreFailedToComplete();
        }
    }

    public abstract int buy(String productID, boolean upgrade);
    protected abstract int restore();

    public abstract void consume(String productID, String token);
    public abstract void acknowledge(String productID, String token);

    /**
     * Returns null for any index outside the list, including the -1 that getProductIndex returns
     * for an unknown ID.
     */
    public Product getProduct(int i)
    {
        if (m_products != null)
        {
            if (i >= 0 && i < m_products.size())
            {
                if (m_products.get(i) != null)
                    return m_products.get(i);
            }

        }
        return null;
    }

    /**
     * Returns null when the ID is unknown, because the -1 index fails getProduct's range check.
     */
    public Product getProduct(String productID)
    {
        return getProduct(getProductIndex(productID));
    }

    public String getProductID(int i)
    {
        Product product = getProduct(i);
        return product != null ? product.m_productID : null;
    }

    /**
     * Compares with equals against stored IDs, which have been through convertProductID; the
     * argument is not converted here, so callers must pass the stored form.
     */
    public int getProductIndex(String productID)
    {
        for (int i = 0; i < m_products.size(); ++i)
        {
            if (m_products.get(i).m_productID.equals(productID))
                return i;
        }

        return -1;
    }

    public String getProductPriceCurrencyName(String productID)
    {
        Product product = getProduct(productID);
        return product != null ? product.m_currencyCode : null;
    }

    /**
     * Divides micros by one million, so 1,990,000 gives 1.99; a product never priced still holds
     * -1 and yields -0.000001, while an unknown ID yields 0.0.
     */
    public double getProductPriceCurrencyValue(String productID)
    {
        Product product = getProduct(productID);
        return product != null ? product.m_currencyMicros / 1000000D : 0.0;
    }

    public String getProductPrice(String productID)
    {
        Product product = getProduct(productID);
        return product != null ? product.m_price : null;
    }

    /**
     * Formats an arbitrary amount using the currency of the first product that has a currency
     * code, so every product is assumed to share one currency; returns null when no product is
     * priced yet.
     */
    public String getPrice(double price)
    {
        // Find the first product that has a price.
        String currencyCode = null;
        for (int i = 0; i < m_products.size(); ++i)
        {
            if (m_products.get(i).m_currencyCode != null)
            {
                currencyCode = m_products.get(i).m_currencyCode;
                break;
            }
        }

        if (currencyCode == null)
            return null;

        // Format the price in that currency for the user's current locale.
        Currency currency = Currency.getInstance(currencyCode);
        if (currency == null)
            return null;

        // The currency instance sets the number pattern for the user's locale, and the symbols are
        // then switched to the store currency, so separators follow the locale while the symbol
        // follows the store.
        Locale locale = Locale.getDefault();
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(locale);
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
        decimalFormatSymbols.setCurrency(currency);
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

        return decimalFormat.format(price);
    }

    /**
     * Ensures a product is tracked, checking the active list, then the orphaned list, then
     * creating a new unpriced entry; every path returns true.
     */
    public boolean adoptProduct(String productID)
    {
        logMsg("DDStore.adoptProduct() ProductID=" + productID);
        productID = convertProductID(productID);

        // First check if we already have the product.
        for (int i = 0; i < m_products.size(); ++i)
        {
            if (productID.equals(m_products.get(i).m_productID))
            {
                // Already have the product. Nothing to do.
                logMsg("DDStore.adoptProduct() Already exists");
                return true;
            }
        }

        // Secondly, check if we have the product as an orphaned product.
        for (int i = 0; i < m_orphanedProducts.size(); ++i)
        {
            if (productID.equals(m_orphanedProducts.get(i).m_productID))
            {
                // Pull the product out of the orphaned list and assume ownership of it.
                m_products.add(m_orphanedProducts.get(i));
                // The entry is removed only after being added to m_products, and the method
                // returns at once, so the loop index never runs past a removed element.
                m_orphanedProducts.remove(i);
                logMsg("DDStore.adoptProduct() existed as a orphan product");
                return true;
            }
        }

        // We don't have the product. Add it to our product listing.
        Product product = new Product();
        product.m_valid = false;
        product.m_productID = convertProductID(productID);
        product.m_price = null;
        product.m_currencyCode = null;
        product.m_currencyMicros = -1;
        product.m_lastAttemptRefreshTime = 0;
        product.m_lastSuccessfulRefreshTime = 0;

        m_products.add(product);
        logMsg("DDStore.adoptProduct() added as a invalid product");
        return true;
    }

    /**
     * Replaces both product lists with fresh ones, discarding any earlier prices and orphans, then
     * moves to PRODUCTS_LISTED so the next update() starts connecting.
     */
    public void setupProducts(int gameID, String[] productIDs)
    {
        logMsg("DDStore.setupProducts(" + gameID + ", [])");
        m_gameID = gameID;

        // Create the product listings.
        m_products = new ArrayList<Product>();
        m_orphanedProducts = new ArrayList<Product>();
        for (int i = 0; i < productIDs.length; i++)
        {
            Product product = new Product();
            product.m_valid = false;
            product.m_productID = convertProductID(productIDs[i]);
            product.m_price = null;
            product.m_currencyCode = null;
            product.m_currencyMicros = -1;
            product.m_lastAttemptRefreshTime = 0;
            product.m_lastSuccessfulRefreshTime = 0;

            m_products.add(product);

            logMsg("[" + i + "] = "+productIDs[i]);
        }

        setStoreState(STORE_STATE_PRODUCTS_LISTED);
    }

    protected abstract int setupIAB();
    protected abstract boolean queryAllProducts();

    /**
     * Hook applied to every ID before it is stored; the default returns the ID unchanged.
     */
    protected String convertProductID(String productID)
    {
        return productID;
    }

    /**
     * Stamps every product's last-attempt time before querying, so an unpriced product is not
     * retried for another hour even if the query fails to start.
     */
    protected boolean startQueryAllProducts()
    {
        for (int i = 0; i < m_products.size(); i++)
        {
            m_products.get(i).m_lastAttemptRefreshTime = System.currentTimeMillis();
        }

        return queryAllProducts();
    }

    /**
     * True when some product is still unpriced and has never been queried, or its last attempt is
     * older than one hour; priced products never trigger this.
     */
    private boolean anyProductsNeedImmediateRefresh()
    {
        for (int i = 0; i < m_products.size(); i++)
        {
            if (!m_products.get(i).m_valid)
            {
                if (m_products.get(i).m_lastAttemptRefreshTime == 0 ||
                    System.currentTimeMillis() > (m_products.get(i).m_lastAttemptRefreshTime + STORE_INCOMPLETE_PRODUCTS_REFRESH_INTERVAL))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only enqueues; the native validation call happens on the next update() call.
     */
    protected void doValidatePurchase(String productID, String transactionID, String payload, String token, String currency, long currencyMicros, String customData1, String customData2, boolean restore)
    {
        ValidateRequest p = new ValidateRequest();
        p.productID = productID;
        p.transactionID = transactionID;
        p.payload = payload;
        p.token = token;
        p.currency = currency;
        p.currencyMicros = currencyMicros;
        p.customData1 = customData1;
        p.customData2 = customData2;
        p.restore = restore;

        m_validateRequestQueue.add(p);
    }

    /**
     * Adds one purchase object to the array. Per org.json, null string values leave their key out.
     * On JSONException the entry is silently left out.
     */
    protected void addRestoreReceiptJsonObject(final JSONArray jsonPurchases, String productID, String transactionID, String payload, String token, String currency, long currencyMicros, String customData1, String customData2, boolean restore)
    {
        try
        {
            final JSONObject purchaseJson = new JSONObject();
            purchaseJson.put("ProductID", productID);
            purchaseJson.put("TransactionID", transactionID);
            purchaseJson.put("Payload", payload);
            purchaseJson.put("Token", token);
            purchaseJson.put("Currency", currency);
            purchaseJson.put("CurrencyMicros", currencyMicros);
            purchaseJson.put("CustomData1", customData1);
            purchaseJson.put("CustomData2", customData2);
            purchaseJson.put("Restore", restore);

            jsonPurchases.put(purchaseJson);
        }
        catch (JSONException e) {}
    }

    /**
     * Wraps the array as {"Purchases": [...]} and Base64-encodes the JSON text with DEFAULT flags,
     * which also insert line breaks. The result is queued for native code along with
     * productChannel as the receipt type.
     */
    protected void doRestoreRequest(final JSONArray jsonPurchases, final String productChannel)
    {
        try
        {
            final JSONObject purchase = new JSONObject();
            purchase.put("Purchases", jsonPurchases);

            RestoreRequest p = new RestoreRequest();
            p.receiptData = new String(Base64.encode(purchase.toString().getBytes(), Base64.DEFAULT));
            p.receiptType = productChannel;

            m_restoreRequestQueue.add(p);
        }
        catch (JSONException e)
        {
            // A JSON failure becomes a queued restore failure, so native code still gets a
            // completion callback.
            doRestoreFailure(IAP_PURCHASESTATUS_NONSPECIFIC_ERROR);
        }
    }

    protected void doRestoreFailure(int error)
    {
        RestoreErrorRequest p = new RestoreErrorRequest();
        p.errorCode = error;
        m_restoreErrorQueue.add(p);
    }

    protected void doPendingPurchase(String productID, String transactionID)
    {
        PendingRequest p = new PendingRequest();
        p.productID = productID;
        p.transactionID = transactionID;

        m_pendingRequestQueue.add(p);
    }

    protected void doPurchaseError(String productID, int errorCode)
    {
        ErrorRequest e = new ErrorRequest();
        e.productID = productID;
        e.errorCode = errorCode;

        m_errorRequestQueue.add(e);
    }

    /**
     * Scales micros down to the currency's smallest unit: for USD, 2 digits give a divisor of
     * 10^4, so 1,990,000 becomes 199; for JPY, 0 digits give 10^6, so 1,200,000,000 becomes 1200.
     * Codes not in the table return the raw micros value cast to int.
     */
    public static int convertMicrosToLeastSignificant(String isoCurrencyCode, long currencyMicros)
    {
        final Integer numDecimalPlaces = ISO_CURRENCY_DECIMAL_COUNTS.get(isoCurrencyCode);
        if (numDecimalPlaces != null)
        {
            final long divisor = (int) Math.pow(10, 6 - numDecimalPlaces);
            return (int) (currencyMicros / divisor);
        }

        return (int) currencyMicros;
    }

    /**
     * True from GET_PRICES_SUCCESS upward, which includes IAB_TEMP_DISCONNECT, because that
     * state's value is above the success state.
     */
    protected boolean isPricingAvailable()
    {
        return m_storeState >= STORE_STATE_GET_PRICES_SUCCESS;
    }

    /**
     * Both conditions are needed: the state can be fully initialised while reachability has been
     * cleared.
     */
    protected boolean isReadyToProcessTransactions()
    {
        return isStoreReachable() && isStoreFullyInitialised();
    }

    /**
     * After a fresh connection the store still has to fetch prices; after a reconnect from a
     * temporary disconnect it goes straight to FULLY_INITIALISED, keeping the prices it has. Calls
     * in any other state are ignored.
     */
    protected void setStoreStateIABInitSuccess()
    {
        if (m_storeState == STORE_STATE_IAB_INIT_IN_PROGRESS)
        {
            setStoreState(STORE_STATE_IAB_INIT_SUCCESS);
        }
        else if (m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
        {
            setStoreState(STORE_STATE_FULLY_INITIALISED);
        }
    }

    /**
     * Entering IAB_INIT_FAILED arms the 10 second retry in setStoreState; calls in other states
     * are ignored.
     */
    protected void setStoreStateIABInitFailed()
    {
        if (m_storeState == STORE_STATE_IAB_INIT_IN_PROGRESS || m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
        {
            setStoreState(STORE_STATE_IAB_INIT_FAILED);
        }
    }

    protected void setStoreStateGetPricesSuccess()
    {
        // Schedules the next periodic refresh two hours out, whether this was the first fetch or a
        // refresh.
        m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_MS;

        if (m_storeState == STORE_STATE_GET_PRICES_IN_PROGRESS)
        {
            setStoreState(STORE_STATE_GET_PRICES_SUCCESS);
        }
        else if (m_storeState == STORE_STATE_FULLY_INITIALISED_REFRESHING)
        {
            setStoreState(STORE_STATE_FULLY_INITIALISED);
        }
    }

    /**
     * From GET_PRICES_IN_PROGRESS the state becomes GET_PRICES_FAILED, which retries after 10
     * seconds. From a refresh it returns to FULLY_INITIALISED, where the one-hour deadline set
     * here then applies.
     */
    protected void setStoreStateGetPricesFailed()
    {
        // Retry sooner after a failure.
        m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS;

        if (m_storeState == STORE_STATE_GET_PRICES_IN_PROGRESS)
        {
            setStoreState(STORE_STATE_GET_PRICES_FAILED);
        }
        else if (m_storeState == STORE_STATE_FULLY_INITIALISED_REFRESHING)
        {
            setStoreState(STORE_STATE_FULLY_INITIALISED);
        }
    }

    /**
     * A second disconnect while already disconnected drops to IAB_INIT for an immediate reconnect.
     * A fully initialised or refreshing store waits 60 seconds in IAB_TEMP_DISCONNECT. States from
     * PRODUCTS_LISTED up to IAB_TEMP_DISCONNECT (exclusive) reconnect at once. State 0 is left
     * unchanged.
     */
    protected void setStoreStateTemporarilyDisconnected()
    {
        if (m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
        {
            setStoreState(STORE_STATE_IAB_INIT);
        }
        else if (m_storeState > STORE_STATE_IAB_TEMP_DISCONNECT)
        {
            setStoreState(STORE_STATE_IAB_TEMP_DISCONNECT);
        }
        else if (m_storeState >= STORE_STATE_PRODUCTS_LISTED)
        {
            setStoreState(STORE_STATE_IAB_INIT);
        }
    }

    //////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////

    private boolean setStoreState(int state)
    {
        // Setting the current state again is a no-op, so the IAP toggle and timers fire only on
        // real transitions.
        if (state != m_storeState)
        {
            logMsg("DDStore.setStoreState(" + state + "): Setting new state.");

            // Enable or disable IAP store features if we are going into or out of being fully initialised
            if (m_storeState >= STORE_STATE_FULLY_INITIALISED && state < STORE_STATE_FULLY_INITIALISED)
            {
                nativeEnableIAP(false);
            }
            else if (m_storeState < STORE_STATE_FULLY_INITIALISED && state >= STORE_STATE_FULLY_INITIALISED)
            {
                 nativeEnableIAP(true);
            }

            // Set retry times upon certain state changes.
            if (state == STORE_STATE_IAB_INIT_FAILED || state == STORE_STATE_GET_PRICES_FAILED)
            {
                // Both failure states share m_retryTime, which is safe because the store is only
                // ever in one of them.
                m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY_MS;
            }
            else if (state == STORE_STATE_IAB_TEMP_DISCONNECT)
            {
                m_reinitStoreTime = System.currentTimeMillis() + STORE_REINITIALISE_DELAY_MS;
            }

            // The new state is stored after the comparisons above, since they need the previous
            // value.
            m_storeState = state;

            return true;
        }
        else
        {
            logMsg("DDStore.setStoreState(" + state + "): Already in this state so ignoring.");
        }

        return false;
    }

    /**
     * Called once per update(); each case performs at most one transition, so a full start-up from
     * PRODUCTS_LISTED to FULLY_INITIALISED takes several update() calls and any asynchronous store
     * callbacks.
     */
    private void updateStoreState()
    {
        // Mark the store as reachable again once the Internet is reachable.
        if (!isStoreReachable() && DCCore.getInstance().getDCReachability().isReachable())
            setStoreReachable(true);

        switch (m_storeState)
        {
        case STORE_STATE_PRODUCTS_LISTED:
        case STORE_STATE_IAB_INIT:
            // setupIAB returns the next state constant itself, such as IAB_INIT_IN_PROGRESS or
            // IAB_INIT_FAILED, and that value is applied directly.
            if (isStoreReachable())
                setStoreState(setupIAB());
            else
                setStoreState(STORE_STATE_IAB_INIT_FAILED);
            break;

        case STORE_STATE_IAB_INIT_FAILED:
            if (System.currentTimeMillis() > m_retryTime)
                setStoreState(STORE_STATE_IAB_INIT);
            break;

        case STORE_STATE_IAB_INIT_SUCCESS:
        case STORE_STATE_GET_PRICES:
            // The query is started only when reachable; if it cannot start, the failed state
            // retries after 10 seconds.
            if (isStoreReachable() && startQueryAllProducts())
                setStoreState(STORE_STATE_GET_PRICES_IN_PROGRESS);
            else
                setStoreState(STORE_STATE_GET_PRICES_FAILED);
            break;

        case STORE_STATE_GET_PRICES_FAILED:
            if (System.currentTimeMillis() > m_retryTime)
                setStoreState(STORE_STATE_GET_PRICES);
            break;

        // This extra step means native IAP is enabled one update after prices arrive.
        case STORE_STATE_GET_PRICES_SUCCESS:
            // Immediately change to fully initialised.
            setStoreState(STORE_STATE_FULLY_INITIALISED);
            break;

        case STORE_STATE_IAB_TEMP_DISCONNECT:
            if (System.currentTimeMillis() > m_reinitStoreTime)
                setStoreState(STORE_STATE_IAB_INIT);
            break;

        case STORE_STATE_FULLY_INITIALISED:
            // A refresh is due either when an unpriced product is ready for a retry or when the
            // periodic deadline has passed.
            if (anyProductsNeedImmediateRefresh() || System.currentTimeMillis() > m_refreshPricesTime)
            {
                if (isStoreReachable() && startQueryAllProducts())
                    setStoreState(STORE_STATE_FULLY_INITIALISED_REFRESHING);
                else
                    m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS;
            }
            break;
        }
    }

    /**
     * True for FULLY_INITIALISED and FULLY_INITIALISED_REFRESHING.
     */
    private boolean isStoreFullyInitialised()
    {
        return m_storeState >= STORE_STATE_FULLY_INITIALISED;
    }

    /**
     * Subclasses can clear this to block connection attempts and price queries; updateStoreState
     * sets it back to true once the network is reachable again.
     */
    protected void setStoreReachable(boolean reachable)
    {
        m_storeReachable = reachable;
    }

    private boolean isStoreReachable()
    {
        return m_storeReachable;
    }

    ///////////// Native Calls ////////////////

    protected native void nativeInit();
    protected native void nativeEnableIAP(boolean enable);

    // Logging.
    private static native void nativeDebugLog(String message);
    protected static void logMsg(String msg)
    {
    }
    protected native void nativeConsumeCompleted(String productID, boolean success);
    protected native void nativeAcknowledgeCompleted(String productID, boolean success);

    // Native calls made while processing the request queues
    private native int nativeValidatePurchase(String productID, String transactionID, String payload,
                          String token, String currency, long currencyMicros, String customData1,
                          String customData2, boolean restore);
    private native void nativePendingPurchase(String productID, String transactionID);
    private native void nativePurchaseError(String productID, int errorCode);
    private native void nativeRestoreSuccessfullyCompleted(String receiptData, String type);
    private native void nativeRestoreFailedToComplete();


}
