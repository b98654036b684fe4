/*
 * Drives the cat-catching screen under Robolectric with a fake back camera, recording every media
 * source it loads. Each test starts the screen through start() and lets a cat appear in one of
 * four slot views. It then swipes up the receiver view by a length chosen for a slot. Balls, catN
 * flags and level are read back from the shared preferences along with the status text. Where
 * waiting is not the point, private fields such as targetIndex or caughtCount are set by
 * reflection.
 */
package us.dalvetor.pocketedition.animaltranslators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.dalvetor.pocketedition.animaltranslators.TestHelpers.*;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import us.dalvetor.pocketedition.animaltranslators2.R;

@RunWith(RobolectricTestRunner.class)
public class CatCatchingTest {

	/**
	 * An index into this array is the slot number throwAt aims at: 0 gets the shortest swipe and 3
	 * the longest.
	 */
	private static final int[] SLOTS = {R.id.ok, R.id.mediumm, R.id.behind, R.id.cattt};

	/**
	 * Each entry is one data source the screen handed to a media player, so its size counts the
	 * sounds loaded.
	 */
	private final List<Object> soundsPlayed = new CopyOnWriteArrayList<>();
	private ActivityController<CatCatching> controller;

	@Before
	public void deviceHasCameraAndSounds() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			soundsPlayed.add(source);
			// Reports every source as a 300 ms clip with no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	@After
	public void stopTheTimer() {
		// Relies on start() having set controller in every test; otherwise this throws
		// NullPointerException.
		controller.pause();
	}

	private CatCatching start() {
		// When a test starts a second screen, the earlier one is paused before the next is built.
		if (controller != null) {
			controller.pause();
		}
		controller = Robolectric.buildActivity(CatCatching.class).setup();
		return controller.get();
	}

	private int waitForCat(CatCatching screen) throws Exception {
		// waitFor idles the main looper between checks so posted work can show a cat, and fails
		// after 15 seconds.
		waitFor(() -> visibleSlot(screen) >= 0);
		return visibleSlot(screen);
	}

	private static int visibleSlot(CatCatching screen) {
		for (int slot = 0; slot < SLOTS.length; slot++) {
			if (screen.findViewById(SLOTS[slot]).getVisibility() == View.VISIBLE) {
				return slot;
			}
		}
		return -1;
	}

	/** Swipes up from the bottom of the screen by a length in the middle of the slot's range. */
	private static void throwAt(CatCatching screen, int slot) {
		View receiver = screen.findViewById(R.id.receiv);
		int height = screen.getWindowManager().getDefaultDisplay().getHeight();
		// The first steps are integer math. For a 470 px display, 470*4/5 is 376, so slot 0 swipes
		// 376*3/8 = 141 px and slot 3 swipes 376*9/8 = 423 px.
		float length = height * 4 / 5 * (2 * slot + 3) / 8f;
		long now = SystemClock.uptimeMillis();
		// Both events are at x 160. Down is 10 px above the bottom edge, and up is length pixels
		// higher and 200 ms later.
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, height - 10, 0));
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 160, height - 10 - length, 0));
		// Advances one second of main-looper time so the screen finishes handling the throw before
		// the caller checks.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	private static int caughtFlags() {
		int caught = 0;
		for (int i = 0; i < CatdexActivity.catIcons.length; i++) {
			caught += prefs().getBoolean("cat" + i, false) ? 1 : 0;
		}
		return caught;
	}

	@Test
	public void catShowsWithVibrationAndSoundAndOnlyTheMatchingThrowCatchesIt() throws Exception {
		CatCatching screen = start();
		SurfaceForCatCatching surface = screen.findViewById(R.id.cats);
		SurfaceHolder holder = surface.getHolder();
		ShadowSurfaceView.FakeSurfaceHolder fakeHolder = shadowOf(surface).getFakeSurfaceHolder();
		// surfaceCreated is sent to each registered callback by hand, then a 320 by 470 size
		// change follows, after which the camera preview must be running.
		for (SurfaceHolder.Callback callback : fakeHolder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		fakeHolder.emitSurfaceChanged(0, 320, 470);
		Camera camera = (Camera) field(surface, "camera");
		assertTrue(shadowOf(camera).isPreviewing());

		int slot = waitForCat(screen);
		Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals((long[]) field(screen, "vibratePattern"), shadowOf(vibrator).getPattern());
		assertEquals(1, soundsPlayed.size());

		// (slot + 1) % 4 is always another slot; for example, a cat in 3 draws a throw at 0. The
		// miss still spends one of the 10 starting balls.
		throwAt(screen, (slot + 1) % 4);
		assertEquals(9, prefs().getInt("balls", 0));
		assertEquals(0, caughtFlags());
		throwAt(screen, slot);
		assertEquals(8, prefs().getInt("balls", 0));
		assertEquals(1, caughtFlags());
		assertTrue(prefs().getBoolean("cat" + screen.currentCatIndex, false));
		assertEquals("Level 1: 1/5", ((TextView) screen.findViewById(R.id.brs)).getText().toString());
		assertEquals(View.INVISIBLE, screen.findViewById(SLOTS[slot]).getVisibility());
		assertEquals(2, soundsPlayed.size());
	}

	@Test
	public void onlyAThrowIntoTheCatsSlotCatchesIt() throws Exception {
		// Twenty balls cover the sixteen throws: three misses and one hit for each of four slots.
		prefs().edit().putInt("balls", 20).commit();
		CatCatching screen = start();
		TextView status = screen.findViewById(R.id.brs);
		for (int cat = 0; cat < 4; cat++) {
			// Places the cat directly in each slot, so no waiting is needed.
			setField(screen, "targetIndex", cat);
			setField(screen, "catVisible", true);
			for (int miss = 1; miss < 4; miss++) {
				throwAt(screen, (cat + miss) % 4);
				assertEquals("Level 1: " + cat + "/5", status.getText().toString());
			}
			throwAt(screen, cat);
			assertEquals("Level 1: " + (cat + 1) + "/5", status.getText().toString());
		}
	}

	@Test
	public void soundAndVibrateOffAreObeyed() throws Exception {
		prefs().edit().putBoolean("sound", false).putBoolean("vibrate", false).commit();
		CatCatching screen = start();
		waitForCat(screen);
		assertNull(shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertTrue(soundsPlayed.isEmpty());
	}

	@Test
	public void goalPaysAndRaisesTheLevelUpToFourAndNoBallsLeadsBackToTheMenu() throws Exception {
		CatCatching screen = start();
		// Five catches meet the level-1 goal, so the next throw ends the level with the FINISH
		// dialog.
		setField(screen, "caughtCount", 5);
		throwAt(screen, 0);
		clickPositive("FINISH");
		// One ball is spent from 10, then 30 are paid for level 1.
		assertEquals(9 + 30, prefs().getInt("balls", 0));
		assertEquals(2, prefs().getInt("level", 0));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		prefs().edit().putInt("level", 4).commit();
		screen = start();
		setField(screen, "caughtCount", 100);
		throwAt(screen, 0);
		clickPositive("FINISH");
		// At level 4 the pay is 200 and the level stays 4: 39 - 1 + 200 = 238.
		assertEquals(38 + 200, prefs().getInt("balls", 0));
		assertEquals(4, prefs().getInt("level", 0));

		// With one ball the throw uses the last one, and the 0 POKEBALLS dialog sends the player
		// back to the menu.
		prefs().edit().putInt("balls", 1).commit();
		screen = start();
		assertFalse(screen.isFinishing());
		throwAt(screen, 0);
		clickPositive("0 POKEBALLS");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
