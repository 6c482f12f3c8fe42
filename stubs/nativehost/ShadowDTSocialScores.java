// Stand-in for the game's native side of DTSocialScores (see NativeSide).
package nativehost;

import com.elritia.phoenix.DTSocialScores;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DTSocialScores.class)
public class ShadowDTSocialScores
{
	@Implementation
	protected void nativeLeaderboardTableCallback(int count, String[] playerNames, long[] scores, long[] ranks)
	{
		NativeSide.record("nativeLeaderboardTableCallback", count, playerNames, scores, ranks);
	}
}
