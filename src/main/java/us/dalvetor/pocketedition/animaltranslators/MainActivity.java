/*
 * Home screen of the game. It keeps its state in the app's private shared preferences: ball count,
 * caught cats, run counters, sound and vibrate toggles, and the package name whose install earns
 * balls. onCreate decides between a splash ad and a rating dialog from the run counter, then
 * starts PackageCheckTask, which downloads a short text page, takes a package name from it, stores
 * it and chains IconDownloadTask to fetch that package's icon into remoteIcon. Tapping the ball
 * counter calls offerReward, which reads remotePackage and remoteIcon to choose which install
 * dialog to show. onResume refreshes the ball and caught counts every time the screen returns.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import us.dalvetor.pocketedition.animaltranslators2.R;

public class MainActivity extends Activity {

	// Remote icon and page of the promoted app
	private String iconUrl = "http://promo.example/files/pokemonspl.png";
	/**
	 * PackageCheckTask fetches this page; iconUrl is only fetched after the page names a package
	 * that is not installed.
	 */
	private String pageUrl = "http://promo.example/files/pokemonspl.html";

	/**
	 * Written only by IconDownloadTask when a bitmap decodes; while it stays null, offerReward
	 * uses the bundled cats drawable path.
	 */
	private Bitmap remoteIcon;
	/**
	 * Set in applyPackage just before the icon download starts, so it can be non-null while
	 * remoteIcon is still null.
	 */
	private String remotePackage;

	/**
	 * Preferences file named after the package; keys used here are balls, cat<i>, first, rated,
	 * runn, sound, vibrate and package.
	 */
	private SharedPreferences prefs;

	private ImageView pokeballsCounter;
	private TextView ballsText;
	private ImageView catdexButton;
	private ImageView gogoButton;

	/**
	 * Captures the activity at construction so anonymous listeners can reach it; it is cast back
	 * to Activity for the dialogs.
	 */
	private Context activityContext = this;

	/**
	 * Set in onCreate from the run counter; only read there, after the connectivity check.
	 */
	private boolean askForRating = false;

	@Override
	protected void onResume() {
		// onCreate normally assigns these first; the null checks only fetch them when they are
		// still unset.
		if (prefs == null) {
			prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		}
		if (ballsText == null) {
			ballsText = (TextView) findViewById(R.id.ballscats);
		}
		// A missing "balls" key counts as 15.
		ballsText.setText("" + prefs.getInt("balls", 15));
		TextView dex = (TextView) findViewById(R.id.textView1);
		// caught counts the keys cat0 to cat(n-1) that are true; with 10 icons and cat0 and cat3
		// set, the label reads "Pokedex: 2 / 10".
		int total = CatdexActivity.catIcons.length;
		int caught = 0;
		for (int i = 0; i < CatdexActivity.catIcons.length; i++) {
			if (prefs.getBoolean("cat" + i, false)) {
				caught++;
			}
		}
		dex.setText("Pokedex: " + caught + " / " + total);
		Typeface tf = Typeface
				.createFromAsset(getAssets(), "GROBOLD.ttf");
		ballsText.setTypeface(tf);
		dex.setTypeface(tf);
		super.onResume();
	}

	/**
	 * interstitialAd exists only on Ice Cream Sandwich and later, under the same check as in
	 * onCreate. If it has an ad ready it is shown, otherwise the StartApp ad is; either way loadAd
	 * prepares the next one. Older versions use StartApp only.
	 */
	private void showAd() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitialAd.isAdLoaded()) {
				interstitialAd.showAd();
				interstitialAd.loadAd();
			} else {
				StartAppAd.showAd(activityContext);
				interstitialAd.loadAd();
			}
		} else {
			StartAppAd.showAd(MainActivity.this);
		}
	}

	@Override
	public void onBackPressed() {
		// StartApp gets the back press before the activity handles it and closes.
		StartAppAd.onBackPressed(MainActivity.this);
		super.onBackPressed();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, so the catch is the "not
	 * installed" answer.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shows the toast and an ad, then 25000 ms later adds 20 to the stored count (15 becomes 35).
	 * The Handler is bound to the calling UI thread, so the runnable edits prefs and shows its
	 * toast there.
	 */
	private void rewardForInstall() {
		Toast.makeText(activityContext, "Install any app to get 20 pokeballs", Toast.LENGTH_LONG).show();
		StartAppAd.showAd(MainActivity.this);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				prefs.edit().putInt("balls", prefs.getInt("balls", 15) + 20).commit();
				Toast.makeText(activityContext, "Earned 20 pokeballs!",	Toast.LENGTH_LONG).show();
			}
		}, 25000);
	}
	
	/**
	 * With both remote fields set, a not-yet-installed remote package gets its own dialog with the
	 * downloaded icon. If it is already installed, or the remote data never arrived, the bundled
	 * package is used instead: rewardForInstall if that package is present, otherwise the install
	 * dialog for it.
	 */
	private void offerReward() {
		if (remoteIcon != null && remotePackage != null) {
			if (isPackageInstalled(remotePackage, activityContext)) {
				if (isPackageInstalled("us.gocats.pocketedition.animaltranslators", activityContext)) {
					rewardForInstall();
				} else {
					// Storing the package under "package" first lets MoreCatBallsReceiver match
					// its later install broadcast and credit the balls.
					prefs.edit().putString("package", "us.gocats.pocketedition.animaltranslators").commit();
					new MoreBallsDialog().show((Activity) activityContext,
							"us.gocats.pocketedition.animaltranslators",
							BitmapFactory.decodeResource(getResources(),
									R.drawable.cats));
				}
			} else {
				// No prefs write here, because applyPackage already stored remotePackage under
				// "package".
				new MoreBallsDialog().show((Activity) activityContext,
						remotePackage, remoteIcon);
			}
		} else {
			if (isPackageInstalled("us.gocats.pocketedition.animaltranslators", activityContext)) {
				rewardForInstall();
			} else {
				prefs.edit().putString("package", "us.gocats.pocketedition.animaltranslators").commit();
				new MoreBallsDialog().show((Activity) activityContext,
						"us.gocats.pocketedition.animaltranslators",
						BitmapFactory.decodeResource(getResources(),
								R.drawable.cats));
			}
		}
	}

	/**
	 * Stays null below Ice Cream Sandwich; every use is guarded by the same version check.
	 */
	Interstitial interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The SDK is initialised before any StartAppAd call in this method.
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

		// Show the splash ad, except on every third run before the app is rated,
		// when the rating dialog is shown instead
		askForRating = true;
		// Order of checks: first run and already-rated runs get the splash, and so does any run
		// whose counter is not a multiple of 3. Since runn starts at 1 and rises once per create,
		// launches 3, 6, 9 and so on show the rating dialog instead, unless "rated" is set.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		if (prefs.getBoolean("first", true)) {
			askForRating = false;
			StartAppAd.showSplash(this, savedInstanceState, new SplashConfig()
					.setTheme(SplashConfig.Theme.DEEP_BLUE));
		} else if (prefs.getBoolean("rated", false)) {
			askForRating = false;
			StartAppAd.showSplash(this, savedInstanceState, new SplashConfig()
					.setTheme(SplashConfig.Theme.DEEP_BLUE));
		} else if (prefs.getInt("runn", 1) % 3 == 0) {
			askForRating = true;
		} else {
			askForRating = false;
			StartAppAd.showSplash(this, savedInstanceState, new SplashConfig()
					.setTheme(SplashConfig.Theme.DEEP_BLUE));
		}
		// Both writes happen after the checks, so this run decides with the values left by the
		// previous run.
		prefs.edit().putBoolean("first", false).commit();
		prefs.edit().putInt("runn", prefs.getInt("runn", 1) + 1).commit();

		setContentView(R.layout.main);

		// Same version check as showAd, which relies on interstitialAd being non-null here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitialAd.loadAd();
		}

		TextView privpolicy = (TextView) findViewById(R.id.textView2);
		privpolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog can't be cancelled; its positive button shows an ad.
				new AlertDialog.Builder(activityContext)
						.setTitle("Privacy policy")
						.setCancelable(false)
						.setMessage(
								"'Dogs GO' does not collect or transfer any data to us or to any third party apart from the circumstances written below.\n"
										+ "\n" + "CAMERA ACCESS:\n"
										+ "'Dogs GO' your phone's camera to show the preview inside the app. It's part of the app functionality. App does not collect or transfer any video or pictures."
										+ "\n\n" + "Advertising\n"
										+ "Advertisements are coming from our partners. Their privacy policies are available here: www.startapp.com/privacy_apps and www.appnext.com/policy.html")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										showAd();
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});

		// hasInternet only needs an active network. Without one, OK finishes the activity, and the
		// package check and rating dialog are skipped; the rest of setup below still runs.
		if (!hasInternet()) {
			new AlertDialog.Builder(activityContext)
					.setTitle("No Internet").setCancelable(false)
					.setMessage("This game must have Internet connection to work properly")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									finish();
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		} else {
			new PackageCheckTask(this).execute(new String[]{pageUrl});
			if (askForRating) {
				// Reached only with a network and on the runs picked above.
				new RatingDialog().showRatingDialog((Activity) activityContext);
			}
		}
		

		soundButton = (ImageView) findViewById(R.id.sound);
		vibrateButton = (ImageView) findViewById(R.id.vibrate);

		// Both buttons must be looked up first, because updateToggleIcons writes to them directly.
		updateToggleIcons();

		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both toggles default to true, so the first tap turns them off.
				prefs.edit().putBoolean("sound", !prefs.getBoolean("sound", true)).commit();
				updateToggleIcons();
			}
		});

		vibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				prefs.edit().putBoolean("vibrate",	!prefs.getBoolean("vibrate", true)).commit();
				updateToggleIcons();
			}
		});

		ImageView moreButton = (ImageView) findViewById(R.id.shop);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If nothing handles the market URI, startActivity throws and an ad is shown
				// instead.
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://search?q=pub:Animal%20translators"));
					startActivity(marketIntent);
				} catch (Exception e) {
					showAd();
				}
			}
		});

		pokeballsCounter = (ImageView) findViewById(R.id.countingpokeballs);
		ballsText = (TextView) findViewById(R.id.ballscats);
		catdexButton = (ImageView) findViewById(R.id.catdex);
		ballsText.setText("" + prefs.getInt("balls", 10));

		catdexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),CatdexActivity.class));
			}
		});

		gogoButton = (ImageView) findViewById(R.id.gogo);

		gogoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getApplicationContext(),CatCatching.class));
			}
		});

		pokeballsCounter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// offerReward depends on what the background tasks have filled in by the time of
				// the tap.
				offerReward();
			}
		});

	}

	ImageView soundButton;
	ImageView vibrateButton;

	/**
	 * Picks each icon from the stored flag, with true meaning on.
	 */
	private void updateToggleIcons() {
		if (prefs.getBoolean("sound", true)) {
			soundButton.setImageResource(R.drawable.soundon);
		} else {
			soundButton.setImageResource(R.drawable.soundoff);
		}
		if (prefs.getBoolean("vibrate", true)) {
			vibrateButton.setImageResource(R.drawable.vibrateon);
		} else {
			vibrateButton.setImageResource(R.drawable.vibrateoff);
		}
	}

	/**
	 * Raw AsyncTask: the download runs off the main thread and onPostExecute runs on it, so
	 * remoteIcon is written on the same thread offerReward reads it from.
	 */
	private class IconDownloadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			return downloadBitmap((String[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyBitmap((Bitmap) result);
		}

		public IconDownloadTask() {

		}

		/**
		 * A read IOException or undecodable data both leave icon null.
		 */
		protected Bitmap downloadBitmap(String... urls) {
			// urls comes from the execute() call: urls[0] is the url.
			Bitmap icon = null;
			try {
				URL url = new URL(urls[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream input = conn.getInputStream();
				icon = BitmapFactory.decodeStream(input);
				input.close();
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return icon;

		}

		/**
		 * A null result leaves the old remoteIcon alone.
		 */
		protected void applyBitmap(Bitmap result) {
			if (result != null) {
				remoteIcon = result;
			}
		}
	}

	/**
	 * Downloads the text page in the background and parses it in onPostExecute on the main thread.
	 */
	private class PackageCheckTask extends AsyncTask {

		private Context context;

		public PackageCheckTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return downloadText((String[]) arg0);
		}

		/**
		 * Takes the first space-separated token and the text after its first '='; "package=com.x.y
		 * more" gives "com.x.y". A token without '=' throws, the exception is swallowed and
		 * nothing is stored. An already-installed package also stores nothing, so remotePackage
		 * stays null.
		 */
		protected void applyPackage(String result) {
			if (result != null && result.length() > 0) {
				try {
					String[] parts = result.split(" ");
					String remotePackage = parts[0].split("=")[1];
					if (!isPackageInstalled(remotePackage, context)) {
						prefs.edit().putString("package", remotePackage).commit();
						// Assigned before the icon task starts, so the two remote fields are
						// filled in that order.
						MainActivity.this.remotePackage = remotePackage;
						new IconDownloadTask().execute(new String[]{iconUrl});
					}
				} catch (Exception e) {

				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			applyPackage((String) result);
		}

		/**
		 * Same check as the activity's helper, made against the context passed to the task.
		 */
		private boolean isPackageInstalled(String packagename, Context context) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/**
		 * Allows 15 s to connect and 10 s per read. Any exception gives null, which applyPackage
		 * ignores, and the stream is closed in finally on every path.
		 */
		protected String downloadText(String... urls) {
			InputStream stream = null;
			try {
				URL url = new URL(urls[0]);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setReadTimeout(10000 /* milliseconds */);
				connection.setConnectTimeout(15000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				stream = connection.getInputStream();
				// Only the first 900 characters of the page are read.
				return readText(stream, 900);
			} catch (Exception e) {
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {

					}
				}
			}
		}

		/**
		 * The loop is needed because read may return fewer chars than asked. It stops at length or
		 * at end of stream: a 300-char page gives 300 chars, a 2000-char page its first 900.
		 */
		public String readText(InputStream in, int length) throws IOException,
				UnsupportedEncodingException {
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buffer = new char[length];
			int count = 0, read;
			while (count < length && (read = reader.read(buffer, count, length - count)) != -1) {
				count += read;
			}
			return new String(buffer, 0, count);
		}
	}

	/**
	 * Only null-checks the active network; isConnected is not consulted.
	 */
	private boolean hasInternet() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Share is reported handled even when starting the chooser failed and an ad was shown
		// instead.
		if (item.getItemId() == R.id.share) {
			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				// The link is built from this app's own package name.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(sharingIntent, "How to share?"));
			} catch (Exception e) {
				showAd();
			}
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
