// Stand-in for the game's native side of DDStore (see NativeSide): answers its native methods.
package nativehost;

import com.elritia.phoenix.DDStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DDStore.class)
public class ShadowDDStore
{
	@Implementation
	protected void nativeInit()
	{
		NativeSide.record("nativeInit");
	}

	@Implementation
	protected void nativeEnableIAP(boolean enable)
	{
		NativeSide.record("nativeEnableIAP", enable);
	}

	@Implementation
	protected void nativeConsumeCompleted(String productID, boolean success)
	{
		NativeSide.record("nativeConsumeCompleted", productID, success);
	}

	@Implementation
	protected void nativeAcknowledgeCompleted(String productID, boolean success)
	{
		NativeSide.record("nativeAcknowledgeCompleted", productID, success);
	}

	@Implementation
	protected int nativeValidatePurchase(String productID, String transactionID, String payload, String token, String currency, long currencyMicros, String customData1, String customData2, boolean restore)
	{
		NativeSide.record("nativeValidatePurchase", productID, transactionID, payload, token, currency, currencyMicros, customData1, customData2, restore);
		// Every argument is only recorded; the answer is the purchase status last given to
		// NativeSide.setValidationResult, 0 until a test sets another or after reset.
		return NativeSide.validatePurchase();
	}

	@Implementation
	protected void nativePendingPurchase(String productID, String transactionID)
	{
		NativeSide.record("nativePendingPurchase", productID, transactionID);
	}

	@Implementation
	protected void nativePurchaseError(String productID, int errorCode)
	{
		NativeSide.record("nativePurchaseError", productID, errorCode);
	}

	@Implementation
	protected void nativeRestoreSuccessfullyCompleted(String receiptData, String type)
	{
		NativeSide.record("nativeRestoreSuccessfullyCompleted", receiptData, type);
	}

	@Implementation
	protected void nativeRestoreFailedToComplete()
	{
		NativeSide.record("nativeRestoreFailedToComplete");
	}
}
