/*
 * Runs the main menu under Robolectric against a local HTTP server that plays the promo host. The
 * menu's private pageUrl and iconUrl fields are pointed at that server before setup. Tests seed
 * the shared preferences and drive buttons, dialogs and the options menu. They then read back
 * preferences, the next started intent, toasts and the StartApp call log through TestHelpers. The
 * server is started once on a free port for the whole class and stopped after the last test.
 */
package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.dalvetor.pocketedition.animaltranslators.TestHelpers.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import us.dalvetor.pocketedition.animaltranslators2.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The package the more-balls offer stores when no promotion was fetched.
	 */
	private static final String COMPANION = "us.gocats.pocketedition.animaltranslators";

	/** Stands in for the promo host: /page names a promoted app, /icon is its icon, the rest is 404. */
	private static HttpServer promo;

	@BeforeClass
	public static void startPromoServer() throws Exception {
		// Port 0 lets the system choose a free port, which startMenu reads back.
		promo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The menu is expected to read com.promo.cats out of this body and store it under package.
		promo.createContext("/page", exchange -> send(exchange, "package=com.promo.cats Catch more cats".getBytes("UTF-8")));
		// A real image from the app's resources, so the menu has something it can decode. The path
		// is relative to the working directory the tests run in.
		promo.createContext("/icon", exchange -> send(exchange, Files.readAllBytes(Paths.get("src/main/res/drawable/cats.png"))));
		promo.start();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		// The exact length is sent before the body, so the client reads a complete response.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterClass
	public static void stopPromoServer() {
		promo.stop(0);
	}

	/** Starts the main menu with its promo page and icon addresses on the local server. */
	static ActivityController<MainActivity> startMenu(String page) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		String host = "http://127.0.0.1:" + promo.getAddress().getPort();
		// The fields are set between build and setup, so they are in place before onCreate runs.
		setField(controller.get(), "pageUrl", host + page);
		setField(controller.get(), "iconUrl", host + "/icon");
		return controller.setup();
	}

	@Test
	public void mainMenuShowsBallsAndCaughtCats() throws Exception {
		prefs().edit().putInt("balls", 7).putBoolean("cat0", true).putBoolean("cat29", true).commit();
		// /none gets 404, so no promotion is stored.
		MainActivity menu = startMenu("/none").get();
		assertEquals("7", ((TextView) menu.findViewById(R.id.ballscats)).getText().toString());
		assertEquals("Pokedex: 2 / 30", ((TextView) menu.findViewById(R.id.textView1)).getText().toString());
		// One start from empty preferences leaves the run counter at 2.
		assertEquals(2, prefs().getInt("runn", 0));
		// A first run shows the StartApp splash once.
		assertEquals(1, startAppCalls("showSplash"));
	}

	@Test
	public void ratingDialogComesEveryThirdRunUntilRated() throws Exception {
		// first=false with runn 3 makes this start a rating run: the rating dialog shows and the
		// splash does not.
		prefs().edit().putBoolean("first", false).putInt("runn", 3).commit();
		startMenu("/none");
		assertEquals(0, startAppCalls("showSplash"));
		AlertDialog putOff = ShadowAlertDialog.getLatestAlertDialog();
		putOff.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(prefs().getBoolean("rated", false));

		prefs().edit().putInt("runn", 6).commit();
		startMenu("/none");
		AlertDialog rating = clickPositive("Rate us");
		// A new dialog shows the offer came again three runs later.
		assertNotSame(putOff, rating);
		assertTrue(prefs().getBoolean("rated", false));
		// OK opened the store page for this app's own package.
		assertEquals("market://details?id=us.dalvetor.pocketedition.animaltranslators2", nextStarted().getDataString());

		prefs().edit().putInt("runn", 9).commit();
		startMenu("/none");
		// Once rated, no new alert is shown and the splash comes back.
		assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, startAppCalls("showSplash"));
	}

	@Test
	public void noInternetDialogClosesTheApp() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the menu shows No Internet, and its OK finishes the activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity menu = startMenu("/page").get();
		clickPositive("No Internet");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void promotedAppIsStoredAndOfferedWithItsIcon() throws Exception {
		MainActivity menu = startMenu("/page").get();
		// Polls until the icon field is filled; by then the promoted package must already be
		// stored.
		waitFor(() -> field(menu, "remoteIcon") != null);
		assertEquals("com.promo.cats", prefs().getString("package", null));

		// The offer dialog shows the downloaded icon. Accept opens the promoted app's store page
		// and closes the dialog.
		menu.findViewById(R.id.countingpokeballs).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) offer.findViewById(R.id.iconmain)).getDrawable());
		offer.findViewById(R.id.accept).performClick();
		assertEquals("market://details?id=com.promo.cats", nextStarted().getDataString());
		assertFalse(offer.isShowing());
	}

	@Test
	public void moreBallsOffersTheCompanionAppAndPaysOnceItIsInstalled() throws Exception {
		MainActivity menu = startMenu("/none").get();
		menu.findViewById(R.id.countingpokeballs).performClick();
		assertEquals(COMPANION, prefs().getString("package", null));
		// Tapping the icon also opens the companion's store page.
		ShadowDialog.getLatestDialog().findViewById(R.id.iconmain).performClick();
		assertEquals("market://details?id=" + COMPANION, nextStarted().getDataString());

		PackageInfo companion = new PackageInfo();
		companion.packageName = COMPANION;
		// Once the companion is installed, the same button shows a toast and an ad instead of the
		// offer.
		shadowOf(menu.getPackageManager()).installPackage(companion);
		menu.findViewById(R.id.countingpokeballs).performClick();
		assertEquals("Install any app to get 20 pokeballs", ShadowToast.getTextOfLatestToast());
		assertEquals(1, startAppCalls("showAd"));
		// Twenty-five seconds of looper time let the delayed reward run, adding 20 balls to reach
		// 35.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		assertEquals(35, prefs().getInt("balls", 0));
		assertEquals("Earned 20 pokeballs!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundAndVibrateTogglesFlipTheirSettingAndIcon() throws Exception {
		MainActivity menu = startMenu("/none").get();
		ImageView sound = menu.findViewById(R.id.sound);
		ImageView vibrate = menu.findViewById(R.id.vibrate);
		assertEquals(R.drawable.soundon, drawableId(sound));
		sound.performClick();
		// Each click flips the stored flag and its icon; both start on.
		assertFalse(prefs().getBoolean("sound", true));
		assertEquals(R.drawable.soundoff, drawableId(sound));
		assertEquals(R.drawable.vibrateon, drawableId(vibrate));
		vibrate.performClick();
		assertFalse(prefs().getBoolean("vibrate", true));
		assertEquals(R.drawable.vibrateoff, drawableId(vibrate));
		sound.performClick();
		assertTrue(prefs().getBoolean("sound", false));
		assertEquals(R.drawable.soundon, drawableId(sound));
	}

	@Test
	public void shopOpensThePublisherSearchOrShowsAnAd() throws Exception {
		MainActivity menu = startMenu("/none").get();
		menu.findViewById(R.id.shop).performClick();
		assertEquals("market://search?q=pub:Animal%20translators", nextStarted().getDataString());
		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
		// second tap takes the ad path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu.findViewById(R.id.shop).performClick();
		assertEquals(1, startAppCalls("showAd"));
	}

	@Test
	public void privacyPolicyOkShowsAnAd() throws Exception {
		MainActivity menu = startMenu("/none").get();
		menu.findViewById(R.id.textView2).performClick();
		clickPositive("Privacy policy");
		assertEquals(1, startAppCalls("showAd"));
	}

	@Test
	public void shareSendsTheStoreLinkThroughAChooser() throws Exception {
		MainActivity menu = startMenu("/none").get();
		assertTrue(shadowOf(menu).clickMenuItem(R.id.share));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The actual send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=us.dalvetor.pocketedition.animaltranslators2",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backOnEachScreenReachesTheAdHookAndCloses() throws Exception {
		MainActivity menu = startMenu("/none").get();
		CatdexActivity catdex = Robolectric.buildActivity(CatdexActivity.class).setup().get();
		ActivityController<CatCatching> catching = Robolectric.buildActivity(CatCatching.class).setup();
		menu.onBackPressed();
		catdex.onBackPressed();
		catching.get().onBackPressed();
		// The catching screen is paused, as in CatCatchingTest.stopTheTimer.
		catching.pause();
		assertTrue(menu.isFinishing() && catdex.isFinishing() && catching.get().isFinishing());
		// Each of the three screens passes its back press to StartAppAd.onBackPressed once.
		assertEquals(3, startAppCalls("onBackPressed"));
	}
}
