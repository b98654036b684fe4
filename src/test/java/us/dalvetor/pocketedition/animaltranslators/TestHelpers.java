package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app's preferences, the ad calls seen, the main looper and dialogs. */
final class TestHelpers {

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// The same file name and mode the app uses, so writes here are what the screens read.
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** How many times the app reached the StartApp stand-in's call of that name. */
	static long startAppCalls(String call) {
		// Matches whole messages under the StartAppAd tag, so "showAd" never counts "showSplash".
		return ShadowLog.getLogsForTag("StartAppAd").stream().filter(item -> item.msg.equals(call)).count();
	}

	static void idle() {
		// Runs the tasks already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets other threads work and runs what they post to the main looper until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 seconds of wall-clock time. The condition is checked before each 20
		// ms sleep, so one that already holds returns at once.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	static Object field(Object owner, String name) throws Exception {
		return declared(owner, name).get(owner);
	}

	static void setField(Object owner, String name, Object value) throws Exception {
		declared(owner, name).set(owner, value);
	}

	private static Field declared(Object owner, String name) throws Exception {
		// Searches only the object's own class, not its superclasses; an unknown name throws
		// NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int drawableId(ImageView view) {
		// Gives the resource id only for drawables created from a resource.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Checks the latest dialog's title, then presses its positive button. */
	static AlertDialog clickPositive(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so that work posted by the button's handler runs before the caller asserts.
		idle();
		return dialog;
	}

	static Intent nextStarted() {
		// Removes the intent from the queue, so each call gives the next one, or null when none
		// are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
