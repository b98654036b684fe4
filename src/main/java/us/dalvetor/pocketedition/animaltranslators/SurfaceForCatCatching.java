/*
 * SurfaceView that shows the camera preview under a radar overlay. surfaceCreated opens the camera
 * and sets orientation, preview target and focus; surfaceChanged reopens it if needed and starts
 * the preview; surfaceDestroyed releases it. The camera and context are static, so every instance
 * shares them. Callers drive the overlay through startRadar, spin and stopRadar, and onDraw paints
 * the chosen radar frame, the rotating sweep and the ring.
 */
package us.dalvetor.pocketedition.animaltranslators;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Random;

import us.dalvetor.pocketedition.animaltranslators2.R;

public class SurfaceForCatCatching extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	/**
	 * Shared across instances; releaseCamera sets it back to null only after a successful release.
	 */
	private static Camera camera;
	/**
	 * Overwritten by each new instance; setCameraDisplayOrientation casts it to Activity.
	 */
	private static Context context;

	/**
	 * These are fractions of the scaled ring: at screen width 1080 the ring is 270 px, so ringX is
	 * 90 and ringCenterX is 135.
	 */
	int ringX;
	int ringY;
	int ringCenterX;
	int ringCenterY;

	private static Bitmap ringBitmap;
	private static Bitmap radarBitmap;
	private static Bitmap radarBlue1;
	private static Bitmap radarRunning;

	private static Bitmap radarBlue2;
	private static Bitmap radarBlue3;
	private static Bitmap radarBlue4;

	private int screenWidth = 0;
	/**
	 * Degrees, raised by 2 on each spin call; postRotate accepts any angle, so it is never
	 * wrapped.
	 */
	private int spinAngle = 0;
	
	private boolean isCatching = false;
	private Random random = new Random();
	
	/**
	 * Chooses radarBlue1 to radarBlue4 while catching; startRadar keeps it in 0 to 3.
	 */
	int radarFrame = 0;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public SurfaceForCatCatching(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceForCatCatching.context = context;

		holder = getHolder();
		holder.addCallback(this);
		// Older platform versions need push buffers for a camera preview surface; newer ones
		// ignore the setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// Display.getSize exists only from HONEYCOMB_MR2 on; older versions use the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
		} else {
			screenWidth = wm.getDefaultDisplay().getWidth();
		}

		ringBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ring);
		// Every overlay is scaled to a square a quarter of the screen width wide, 270x270 at width
		// 1080.
		ringBitmap = scaleBitmap(ringBitmap, screenWidth / 4,	screenWidth / 4);
		
		radarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.radarblue);
		radarBitmap = scaleBitmap(radarBitmap, screenWidth / 4,	screenWidth / 4);
		
		radarBlue1 = BitmapFactory.decodeResource(getResources(), R.drawable.radarblue1);
		radarBlue1 = scaleBitmap(radarBlue1, screenWidth / 4, screenWidth / 4);
		
		radarBlue2 = BitmapFactory.decodeResource(getResources(), R.drawable.radarblue2);
		radarBlue2 = scaleBitmap(radarBlue2, screenWidth / 4, screenWidth / 4);
		
		radarBlue3 = BitmapFactory.decodeResource(getResources(), R.drawable.radarblue3);
		radarBlue3 = scaleBitmap(radarBlue3, screenWidth / 4, screenWidth / 4);
		
		radarBlue4 = BitmapFactory.decodeResource(getResources(), R.drawable.radarblue4);
		radarBlue4 = scaleBitmap(radarBlue4, screenWidth / 4, screenWidth / 4);
				
		radarRunning = BitmapFactory.decodeResource(getResources(), R.drawable.radarrunning);
		radarRunning = scaleBitmap(radarRunning, screenWidth / 4, screenWidth / 4);
		
		ringX = ringBitmap.getWidth() / 3;
		ringY = ringBitmap.getHeight() / 3;
		ringCenterX = ringBitmap.getWidth() / 2;
		ringCenterY = ringBitmap.getHeight() / 2;
	}

	boolean isSpinning = false;
	
	/**
	 * invalidate only schedules a redraw, so the angle raised after it is the one drawn.
	 */
	public void spin(int catKind) {
		isSpinning = true;
		invalidate();
		
		spinAngle+=2;
	}
	
	public void stopRadar() {
		isCatching = false;
		invalidate();
		
		isSpinning = false;
	}
	
	/**
	 * Does not invalidate; the chosen frame appears on the next redraw.
	 */
	public void startRadar() {
		radarFrame = new Random().nextInt(4);
		isCatching = true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			// Covers the case where surfaceCreated failed to open the camera.
			if (camera == null) {
				camera = Camera.open();
			}
		} catch (Exception e) {

		}

		if (camera != null) {

			try {
				Camera.Parameters parameters = camera.getParameters();

				camera.setParameters(parameters);

				camera.startPreview();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// SurfaceView skips onDraw by default; clearing willNotDraw lets the overlay paint.
			setWillNotDraw(false);
		} catch (Exception e) {

		}
		try {
			// Opens the first back-facing camera and replaces the shared static reference; if this
			// fails, the next block throws on the null camera and is skipped.
			camera = Camera.open();
		} catch (Exception e) {

		}
		try {
			// Orientation is computed for camera id 0; any failure silently skips preview and
			// focus setup.
			setCameraDisplayOrientation(context, 0, camera);
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			// Continuous-picture focus is set only when the device lists it.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Back camera with sensor orientation 90: rotation 0 gives 90, rotation 90 gives 0. Front
	 * camera with orientation 270 at rotation 0: 270, then (360-270)%360 gives 90 to undo the
	 * mirroring.
	 */
	public static void setCameraDisplayOrientation(Context context,
			int cameraId, Camera camera) {
		int rotation = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		switch (((Activity) context).getWindowManager().getDefaultDisplay()
				.getRotation()) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		}

		int result = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + rotation) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - rotation + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Each step has its own try, so a failed stopPreview does not prevent release.
	 */
	public void releaseCamera() {
		try {
			camera.stopPreview();
		} catch (Exception e) {

		}
		try {
			camera.release();
			camera = null;
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Layers are drawn in order from the top-left corner: radar background, rotating sweep,
		// ring on top.
		if (canvas != null) {
			if (isCatching) {
				if (radarFrame == 0) {
					canvas.drawBitmap(radarBlue1, 0, 0, null);
				} else if (radarFrame == 1) {
					canvas.drawBitmap(radarBlue2, 0, 0, null);
				} else if (radarFrame == 2) {
					canvas.drawBitmap(radarBlue3, 0, 0, null);
				} else if (radarFrame == 3) {
					canvas.drawBitmap(radarBlue4, 0, 0, null);
				} 
			} else {
				canvas.drawBitmap(radarBitmap, 0, 0, null);
			}
			Matrix matrixRotate = new Matrix();
			// The sweep is rotated about its own centre, so it spins in place.
			matrixRotate.postRotate(spinAngle, radarRunning.getWidth() / 2, radarRunning.getHeight() / 2);
			canvas.drawBitmap(radarRunning, matrixRotate, null);
			canvas.drawBitmap(ringBitmap, 0, 0, null);
		}
	}

	/**
	 * Scale factors are target size over source size: 540x540 to 270x270 gives 0.5 on both axes;
	 * the last argument turns off filtering.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
		// size of the original bitmap
		int width = bm.getWidth();
		int height = bm.getHeight();

		// calculate the scale factors
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

}
