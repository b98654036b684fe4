/*
 * Checks the package-added receiver. The manifest must route a package:-scheme
 * ACTION_PACKAGE_ADDED to MoreCatBallsReceiver. Calling onReceive directly must pay balls and show
 * a toast only when the added package equals the one stored under package.
 */
package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static us.dalvetor.pocketedition.animaltranslators.TestHelpers.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreCatBallsReceiverTest {

	@Test
	public void installingTheStoredPackagePaysTwentyBallsAndAnyOtherNothing() {
		Application app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("package", "com.promo.cats").commit();
		Intent promoAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.promo.cats"));
		assertEquals(MoreCatBallsReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(promoAdded, 0).get(0).activityInfo.name);
		// Takes the receiver instance the shadow application holds for the action, so it can be
		// called directly.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED)).get(0);

		receiver.onReceive(app, promoAdded);
		// From empty preferences the balls start at 15, so adding 20 gives 35.
		assertEquals(35, prefs().getInt("balls", 0));
		assertEquals("You received 20 pokeballs!", ShadowToast.getTextOfLatestToast());

		receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
		assertEquals(35, prefs().getInt("balls", 0));
		// The toast count is still one, since the other package neither pays nor shows a toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
