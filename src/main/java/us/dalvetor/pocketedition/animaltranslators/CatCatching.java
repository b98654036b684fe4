/*
 * Runs the catching game, in which a background loop animates the surface and shows a cat in one
 * of four slots for a timed window. A swipe throws a ball whose upward length picks the slot it
 * reaches, and the catch is checked once the one-second throw animation ends. Level and ball count
 * are read from shared preferences, and the ball count is written back after every change. Each
 * caught cat is stored as a "cat<index>" flag, which CatdexActivity reads. Meeting the level
 * target or running out of balls shows an ad and a dialog that returns to MainActivity.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Random;

import us.dalvetor.pocketedition.animaltranslators2.R;

public class CatCatching extends Activity {

	private SurfaceForCatCatching surface;
	private SharedPreferences prefs;
	private LinearLayout receiverLayout;
	private ImageView ballView;
	/**
	 * Four screen slots; only the slot at targetIndex is made visible while a cat is out.
	 */
	private ImageView[] catViews = new ImageView[4];
	private float touchDownY = 0f, touchUpY = 0f;
	/**
	 * These are per-level defaults, overwritten in onCreate for levels 1 to 4; any other stored
	 * level keeps 30 reward balls and a target of 5.
	 */
	private int targetIndex = 0, caughtCount = 0, ballCount = 10, targetCount = 5, rewardBalls = 30, level = 1;
	private Context dialogContext = this;
	private TextView  ballsText, levelText;
	private int catKind = 1;
	private Vibrator vibrator;
	/**
	 * Timing pattern in milliseconds for Vibrator.vibrate: a 0 ms lead-in, then pulses and gaps
	 * that shrink from 1000 ms down to 100 ms, played once.
	 */
	private long[] vibratePattern = {0, 1000, 1000, 500, 500, 300, 300, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
	private boolean catVisible, running;
	/**
	 * Shared by both sound effects so that each one-shot MediaPlayer frees itself when playback
	 * ends.
	 */
	private MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};
	/**
	 * Index into CatdexActivity.catIcons of the cat now shown; a catch stores it as the key
	 * "cat"+index.
	 */
	int currentCatIndex = 0;

	/**
	 * Clearing running lets the spin thread leave its loop at its next check, so onResume can
	 * start a fresh thread; vibrator.cancel is wrapped so a failure there does not stop the rest
	 * of the pause.
	 */
	@Override
	protected void onPause() {
		try {
			vibrator.cancel();
		} catch (Exception e) {}
		resetCats();
		running = false;
		if (surface != null) {
			surface.releaseCamera();
		}
		super.onPause();
	}
	Interstitial interstitialAd;
	/**
	 * On API 14 and above, shows the Appnext interstitial if one has loaded and otherwise falls
	 * back to StartApp, then requests the next Appnext ad; below API 14 interstitialAd is never
	 * created, so only StartApp is used.
	 */
	private void showAd() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (interstitialAd.isAdLoaded()) {
				interstitialAd.showAd();
				interstitialAd.loadAd();
			} else {
				StartAppAd.showAd(this);
				interstitialAd.loadAd();
			}
		} else {
			StartAppAd.showAd(this);
		}
	}
	@Override
	public void onBackPressed() {
	    StartAppAd.onBackPressed(this);
	    super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.throwingforcats);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitialAd = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitialAd.loadAd();
			// If Appnext fails to load, a StartApp ad is shown instead.
			interstitialAd.setOnAdErrorCallback(new OnAdError() {
				@Override
				public void adError(String arg0) {
					StartAppAd.showAd(dialogContext);
				}
			});
		}
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Level decides the target and the reward, for example level 2 means 20 catches for 60
		// balls.
		level = prefs.getInt("level", 1);
		if (level == 1) {
			rewardBalls = 30;
			targetCount = 5;
		} else if (level == 2) {
			rewardBalls = 60;
			targetCount = 20;
		} else if (level == 3) {
			rewardBalls = 100;
			targetCount = 50;
		} else if (level == 4) {
			rewardBalls = 200;
			targetCount = 100;
		}
		ballCount = prefs.getInt("balls", 10);
		surface = (SurfaceForCatCatching) findViewById(R.id.cats);
		ballView = (ImageView) findViewById(R.id.balfor);
		receiverLayout = (LinearLayout) findViewById(R.id.receiv);
		ballsText = (TextView) findViewById(R.id.aaa);
		levelText = (TextView) findViewById(R.id.brs);
		catViews[0] = (ImageView) findViewById(R.id.ok);
		catViews[1] = (ImageView) findViewById(R.id.mediumm);
		catViews[2] = (ImageView) findViewById(R.id.behind);
		catViews[3] = (ImageView) findViewById(R.id.cattt);
		catViews[0].setVisibility(View.INVISIBLE);
		catViews[1].setVisibility(View.INVISIBLE);
		catViews[2].setVisibility(View.INVISIBLE);
		catViews[3].setVisibility(View.INVISIBLE);
		// The listener must return true on ACTION_DOWN to keep receiving the ACTION_UP that
		// triggers the throw; the vertical distance between the two is the swipe length.
		receiverLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpY = event.getY();
					throwBall();
				}
				return true;
			}
		});
		updateStatus();
	}
	/**
	 * With this fixed at 2, catKind becomes 1 or 2, so the catKind > 0 check below passes and a
	 * cat appears every cycle.
	 */
	private int catMode = 2;
	@Override
	protected void onResume() {
		// Guards against starting a second spin thread when running is already set.
		if (!running) {
			running = true;
			Thread thread = new Thread() {
				@Override
				public void run() {
					int timesSpun = 0;
					if (catMode == 1) {
						if (new Random().nextBoolean()) {
							catKind = 1;
						} else {
							catKind = 0;
						}
					} else if (catMode == 2) {
						if (new Random().nextBoolean()) {
							catKind = 1;
						} else {
							catKind = 2;
						}
					} else if (catMode == 3) {
						catKind = 2;
					}
					try {
						while (running) {
							runOnUiThread(new Runnable() {
								public void run() {
									surface.spin(catKind);
								}
							});
							// Each tick takes about 35 ms, so tick 50 is roughly 1.75 s, tick 150
							// roughly 5.25 s and tick 350 roughly 12.25 s into a cycle.
							Thread.sleep(35);
							timesSpun++;
							if (timesSpun == 50) {
								if (prefs.getBoolean("vibrate", true)) {
									vibrator.vibrate(vibratePattern, -1);
								}
							} else if (timesSpun == 150) {
								if (prefs.getBoolean("sound", true)) {
									MediaPlayer player = MediaPlayer.create(CatCatching.this, R.raw.catsound);
									player.setOnCompletionListener(releaseWhenDone);
									player.start();
								}
								// The cat shows at tick 150 and is hidden at tick 350, giving a
								// window of about 200 ticks, roughly 7 s, during which a throw can
								// catch it.
								if (catKind > 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											catVisible = true;
											showRandomCat();
											surface.startRadar();
										}
									});
								}
							} else if (timesSpun == 350) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideCat();
										resetCats();
									}
								});
								// Restarting at -50 makes later cycles 400 ticks long, with the
								// vibration coming 100 ticks after the reset.
								timesSpun = -50;
							}
						}
					} catch (InterruptedException ex) {}
				}
			};
			thread.start();
		}
		super.onResume();
	}

	/**
	 * Hides only the slot picked by the latest showRandomCat; catVisible false makes any throw
	 * still in flight miss.
	 */
	private void hideCat() {
		catVisible = false;
		catViews[targetIndex].setVisibility(View.INVISIBLE);
	}
	/**
	 * Calls stopRadar immediately and again 350 ms later, through a Handler on the calling
	 * thread's looper.
	 */
	public void resetCats() {
		surface.stopRadar();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				surface.stopRadar();
			}
		}, 350);
	}
	/**
	 * Updates both labels and saves the ball count, then checks the end conditions; the target is
	 * tested first, so a catch that uses the last ball still counts as finishing the level.
	 */
	private void updateStatus() {
		levelText.setText("Level " + level + ": " + caughtCount + "/" + targetCount);
		ballsText.setText("Pokeballs: " + ballCount);
		prefs.edit().putInt("balls", ballCount).commit();
		if (caughtCount == targetCount) {
			showAd();
			if (level == 4) {
				new AlertDialog.Builder(dialogContext)
				.setTitle("FINISH").setMessage("You earned " + rewardBalls + " pokeballs!").setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						// The reward is added to the saved count, with 15 used if no count is
						// stored.
						prefs.edit().putInt("balls", rewardBalls + prefs.getInt("balls", 15)).commit();
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else {
				new AlertDialog.Builder(dialogContext)
				.setTitle("FINISH").setMessage("Congratulations! You can now go to level " + (level+1) + "!\nYou earned " + rewardBalls + " pokeballs!").setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						prefs.edit().putInt("balls", rewardBalls + prefs.getInt("balls", 15)).commit();
						// Level advances only from this branch; finishing level 4 leaves the
						// stored level at 4.
						prefs.edit().putInt("level", level+1).commit();
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		} else if (ballCount == 0) {
			showAd();
			new AlertDialog.Builder(dialogContext)
			.setTitle("0 POKEBALLS").setMessage("Earn Pokeballs in menu!").setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int i) {
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					finish();
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}
	/**
	 * Show cat randomly in a random place
	 */
	private void showRandomCat() {
		catViews[0].setVisibility(View.INVISIBLE);
		catViews[1].setVisibility(View.INVISIBLE);
		catViews[2].setVisibility(View.INVISIBLE);
		catViews[3].setVisibility(View.INVISIBLE);
		// The slot is picked from 0 to 3, and the icon from 0 to catIcons.length-1, each
		// independently.
		targetIndex = new Random().nextInt(4);
		catViews[targetIndex].setVisibility(View.VISIBLE);
		currentCatIndex = new Random().nextInt(CatdexActivity.catIcons.length);
		catViews[targetIndex].setImageResource(CatdexActivity.catIcons[currentCatIndex]);
	}
	/**
	 * Throw ball forward and check for if it is on a cat
	 */
	private void throwBall() {
		// The ball is spent and saved before the throw is resolved, so a throw made with the last
		// ball brings up the zero-balls dialog straight away.
		ballCount--;
		updateStatus();
		// An upward swipe has touchUpY below touchDownY, so offset is negative and four times the
		// swipe length, for example a 625 px swipe gives -2500.
		final float offset = (touchDownY - touchUpY) * -4f;
		// The multiplication happens in int before the value is stored as a float; a 1280 px
		// display gives -1024, so the slot limits fall at -2048, -3072 and -4096, and an offset of
		// -2500 reaches slot 1.
		final float threshold = getWindowManager().getDefaultDisplay().getHeight() * -4 / 5;
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, offset);
		translateAnimation.setDuration(1000);
		translateAnimation.setFillAfter(true);
		animationSet.addAnimation(translateAnimation);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, .2f, 1, .2f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setFillAfter(true);
		animationSet.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .3f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
		ballView.startAnimation(animationSet);
		// The delay matches the 1000 ms animation, so the hit test runs when the ball finishes
		// moving and uses whatever targetIndex and catVisible hold at that moment.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// An upward offset above 2x threshold hits slot 0, each band between consecutive
				// multiples hits the next slot, and beyond 4x hits slot 3. An offset exactly on a
				// limit, a tap or a downward swipe hits none. With the numbers above, -2000 lands
				// in slot 0.
				if ((offset < 0 && offset > threshold * 2 && targetIndex == 0) || (offset < threshold * 2 && offset > threshold * 3 && targetIndex == 1) || (offset < threshold * 3 && offset > threshold * 4 && targetIndex == 2) || (offset < threshold * 4 && targetIndex == 3)) {
					if (catVisible) {
						hideCat();
						prefs.edit().putBoolean("cat"+currentCatIndex, true).commit();
						caughtCount++;
						updateStatus();
						if (prefs.getBoolean("sound", true)) {
							MediaPlayer player = MediaPlayer.create(CatCatching.this, R.raw.catched);
							player.setOnCompletionListener(releaseWhenDone);
							player.start();
						}
					}
				}
			}
		}, 1000L);
	}
}
