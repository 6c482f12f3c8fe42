// Stand-in for the game's native side (the engine's half of the JNI calls, not rebuilt here). Its
// shadows answer the `native` methods of DDStore, DMSocialServices and DTSocialScores under
// Robolectric; every call is recorded here in order, with its arguments.
package nativehost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSide
{
	public record Call(String name, Object[] args)
	{
		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> s_calls = new ArrayList<>();
	private static int s_validationResult = 0;

	private NativeSide()
	{
	}

	static synchronized void record(String name, Object... args)
	{
		s_calls.add(new Call(name, args));
	}

	// every call so far, in order
	public static synchronized List<Call> calls()
	{
		return new ArrayList<>(s_calls);
	}

	// the arguments of each call of one name, in order
	public static synchronized List<Object[]> calls(String name)
	{
		List<Object[]> args = new ArrayList<>();
		for (Call call : s_calls)
		{
			if (call.name().equals(name))
			{
				args.add(call.args());
			}
		}
		return args;
	}

	// The game's receipt-validation server: it accepts (0, no error) unless a test's own call sets
	// another purchase status code.
	static synchronized int validatePurchase()
	{
		return s_validationResult;
	}

	public static synchronized void setValidationResult(int purchaseStatus)
	{
		s_validationResult = purchaseStatus;
	}

	public static synchronized void reset()
	{
		s_calls.clear();
		s_validationResult = 0;
	}
}
