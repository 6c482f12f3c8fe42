// Stand-in for the game's native side of DMSocialServices (see NativeSide).
package nativehost;

import com.elritia.phoenix.DMSocialServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DMSocialServices.class)
public class ShadowDMSocialServices
{
	@Implementation
	protected void nativeScoringSignedIn()
	{
		NativeSide.record("nativeScoringSignedIn");
	}
}
