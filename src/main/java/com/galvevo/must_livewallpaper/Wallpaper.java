/*
 * Runs a live wallpaper that draws a liquid level: a background shifted down by a fill offset,
 * bubbles, a foam bitmap tilted by device roll, a foreground overlay, fingerprints at tap points
 * and optional drops. Callbacks fill the engine's shared fields: preferences set the SETTINGS_
 * values, the orientation listener animates foamTween, the battery receiver writes BatteryLevel,
 * and touch-up stores a tap position. drawFrame reads all of these, draws one frame, then reposts
 * itself on mHandler with a delay from WallpaperFPS while mVisible is set. The bitmaps drawFrame
 * uses are loaded in onSurfaceChanged, so that must have run before any frame is drawn.
 */
package com.galvevo.must_livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenGroup;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Wallpaper extends WallpaperService {
	public Context context;
	public static final String SHARED_PREFS_NAME = "wallpaper_settings";
	public static final String VISUALZ_LINK = "http://wallpaper-studio.example/advertisement/";
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so RegisterSensors can unregister the battery receiver through the same service
		// context that registered it.
		context = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	class WallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Handler mHandler = new Handler();

		private boolean mVisible;

		Paint paint;
		Bitmap background;
		Bitmap foreground;
		Bitmap foam;
		Bitmap fingerprintImage;
		/**
		 * A value of -1 means no tap is waiting to become a fingerprint; onTouchEvent sets it and
		 * drawFrame consumes it.
		 */
		private float mTouchX = -1;
		private float mTouchY = -1;

		public float mWidth;
		public float mHeight;
		public float mCenterX;
		public float mCenterY;

		public float headingAngle = 0;
		public float pitchAngle = 0;
		public float rollAngle = 0;
		public float rollAnglePrevious = 0;
		public float angle = 0;

		public boolean IsSensorRegistered = false;

		public Canvas mCanvas;

		TweenableObject foamTween = new TweenableObject();
		TweenManager tweenManager = new TweenManager();

		private final SensorEventListener myOrientationListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

			@Override
			public void onSensorChanged(SensorEvent ev) {
				// With TYPE_ORIENTATION, values hold azimuth, pitch and roll in degrees, in that
				// order.
				if (ev.sensor.getType() == Sensor.TYPE_ORIENTATION) {
					headingAngle = ev.values[0];
					pitchAngle = ev.values[1];
					rollAngle = ev.values[2];
					// Small jitter under 0.75 degrees starts no animation; a larger change clears
					// any running tween and starts a new one toward the new roll.
					if (Math.abs(rollAngle - rollAnglePrevious) > 0.75f) {
						tweenManager.clear();
						TweenGroup tweenSequenceA = TweenGroup.parallel(Tween.set(foamTween, 7).target(foamTween.rotation_degrees));
						// Duration grows with the size of the change: roll going from 10 to 12
						// degrees gives 15 * 2 = 30.
						TweenGroup tweenSequenceB = TweenGroup.sequence(Tween.to(foamTween, 6, (int) (15 * Math.abs(rollAngle - rollAnglePrevious)), Linear.INOUT)
								.target(rollAngle, 0, 0));

						TweenGroup tweens = TweenGroup.sequence(tweenSequenceA, tweenSequenceB);
						tweens.repeat(0, 0).addToManager(tweenManager);
						tweenManager.update();
					}
					// Updated on every reading, so the threshold compares consecutive samples
					// rather than the last roll that started an animation.
					rollAnglePrevious = rollAngle;
				}
			}
		};

		public SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		public float SETTINGS_FPS = 24;
		public boolean SETTINGS_IsSensorEnabled = true;
		public boolean SETTINGS_IsBatteryIndicator = true;
		public int SETTINGS_LEVEL = 100;
		public boolean SETTINGS_ShowFingerPrints = true;
		public boolean SETTINGS_Drops = true;

		public float Offset = 0;
		Matrix matrix = new Matrix();

		public int BatteryLevel = -1;
		public boolean IsReceiverRegistered = false;
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				// The guard avoids dividing by zero and leaves -1 when the extras are missing; for
				// example, raw 45 and scale 50 give 90 percent.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				BatteryLevel = level;
			}
		};

		/**
		 * The view's layout params must hold explicit positive sizes, because Bitmap.createBitmap
		 * rejects a zero or negative width or height such as MATCH_PARENT.
		 */
		public Bitmap loadBitmapFromView(View v) {
			Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
			v.draw(c);
			return b;
		}

		/**
		 * Uses the default display's width as the target width, unlike onSurfaceChanged, which
		 * passes the surface width.
		 */
		public void SetGraphics() {

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			float TargetWidth = display.getWidth();
			UpdateGraphics(TargetWidth);
		}

		public void UpdateGraphics(float TargetWidth) {
			background = LoadImage(getResources(), R.drawable.must, TargetWidth);
			foreground = LoadImage(getResources(), R.drawable.mustoverlay, TargetWidth);
			foam = LoadImage(getResources(), R.drawable.foam, TargetWidth);
			fingerprintImage = LoadImage(getResources(), R.drawable.fingerprint, TargetWidth);
		}

		/**
		 * Scales every image by the same factor, the target width divided by the reference
		 * drawable's width, so all layers keep their relative sizes and aspect ratios; with a 480
		 * px reference and a 720 px target, a 200x100 image becomes 300x150.
		 */
		public Bitmap LoadImage(Resources res, int ResourceId, float TargetWidth) {

			// Scale relative to the reference image width
			Bitmap bitmapReference = BitmapFactory.decodeResource(getResources(), R.drawable.reference);
			float scale = TargetWidth / bitmapReference.getWidth();
			bitmapReference.recycle();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap temp = BitmapFactory.decodeResource(res, ResourceId, options);
			// The image is returned unscaled only when the factor is exactly 1.
			if (scale != 1.0f) {
				return Bitmap.createScaledBitmap(temp, (int) (temp.getWidth() * scale), (int) (temp.getHeight() * scale), true);
			} else {
				return temp;
			}
		}

		/**
		 * Each kind decodes one bitmap and passes it to every instance, giving 200 bubbles and 4
		 * drops. The constructor calls this, so all field initializers, including the counts
		 * declared below, have already run.
		 */
		public void GenerateBubblesAndDrops() {
			bubbles = new Vector<Bubbles>();
			Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
			for (int i = 0; i < numBubbles; i++) {
				Bubbles bubble = new Bubbles(this, temp);
				bubble.CanRotate = false;
				bubbles.add(bubble);
			}

			drops = new Vector<Drops>();
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.drop);
			for (int i = 0; i < numDrops; i++) {
				Drops drop = new Drops(this, temp);
				drop.CanRotate = false;
				drops.add(drop);
			}
		}

		public Vector<Bubbles> bubbles;
		public Vector<Drops> drops;
		public int numBubbles = 200;
		public int numDrops = 4;

		public Vector<Fingerprints> fingerprints = new Vector<Fingerprints>();
		public Vector<Fingerprints> fingerprintsRemove = new Vector<Fingerprints>();

		WallpaperEngine() {
			// Registering and then calling the listener with a null key loads every setting once
			// at construction, before any change arrives.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

			paint = new Paint();
			paint.setFilterBitmap(true);

			GenerateBubblesAndDrops();
		}

		private final Runnable mDrawWallpaper = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Sorting by ascending scale means the smaller items are drawn first and the larger ones
		 * end up on top.
		 */
		private class MyScaleComparableBubbles implements Comparator<Bubbles> {
			public int compare(Bubbles p1, Bubbles p2) {
				return (p1.scale < p2.scale ? -1 : (p1.scale == p2.scale ? 0 : 1));
			}
		}

		private class MyScaleComparableDrops implements Comparator<Drops> {
			public int compare(Drops p1, Drops p2) {
				return (p1.scale < p2.scale ? -1 : (p1.scale == p2.scale ? 0 : 1));
			}
		}

		/**
		 * Targets 24 fps with a delay of at least 8 ms, and recalculates the delay every 10
		 * frames.
		 */
		private WallpaperFPS wallpaperFPS = new WallpaperFPS(24.0f, 8.0f, 10);

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			SETTINGS_IsSensorEnabled = prefs.getBoolean("is_sensor_enabled", true);
			SETTINGS_IsBatteryIndicator = prefs.getBoolean("is_battery_indicator", true);
			// When unset, this falls back to 90, not to the field's initial 100.
			SETTINGS_LEVEL = prefs.getInt("level", 90);
			SETTINGS_ShowFingerPrints = prefs.getBoolean("show_fingerprints", true);
			SETTINGS_Drops = prefs.getBoolean("show_drops", true);
			// SETTINGS_FPS is never read from preferences, so the target copied here stays 24.
			wallpaperFPS.SETTINGS_TARGET_FPS = SETTINGS_FPS;
		}

		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		private SharedPreferences mPrefs = Wallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The queued frame is removed before the bitmaps are recycled, so drawFrame cannot run
			// on recycled bitmaps.
			mHandler.removeCallbacks(mDrawWallpaper);
			RegisterSensors(false);

			// Nothing to recycle until onSurfaceChanged has loaded these bitmaps.
			if (background == null) {
				return;
			}
			background.recycle();

			foreground.recycle();

			foam.recycle();

			fingerprintImage.recycle();
		}

		/**
		 * Activate true registers the orientation listener when sensors are enabled and the
		 * battery receiver when the indicator is on; false unregisters both. The Is*Registered
		 * flags keep calls from registering twice or unregistering something not registered, and
		 * unregisterReceiver throws in that case.
		 */
		public void RegisterSensors(boolean Activate) {
			if (SETTINGS_IsSensorEnabled) {
				if (!Activate && IsSensorRegistered) {
					sm.unregisterListener(myOrientationListener);
					IsSensorRegistered = false;
				} else if (!IsSensorRegistered && Activate) {
					sm.registerListener(myOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
					IsSensorRegistered = true;
				}
			} else {
				if (IsSensorRegistered) {
					sm.unregisterListener(myOrientationListener);
					IsSensorRegistered = false;
				}
				// Zeroing the angles here does not reset foamTween, so the foam keeps whatever
				// tilt it last reached.
				headingAngle = 0;
				pitchAngle = 0;
				rollAngle = 0;
			}

			if (Activate) {
				if (!IsReceiverRegistered && SETTINGS_IsBatteryIndicator) {
					registerReceiver(batteryLevelReceiver, batteryLevelFilter);
					IsReceiverRegistered = true;
				}
			} else {
				if (IsReceiverRegistered) {
					context.unregisterReceiver(batteryLevelReceiver);
					IsReceiverRegistered = false;
				}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// Drawing at once also starts the repost chain. Reset then makes the next
				// PreProcess begin a fresh timing window, so time spent hidden is not counted.
				drawFrame();
				RegisterSensors(true);
				wallpaperFPS.Reset();
			} else {
				mHandler.removeCallbacks(mDrawWallpaper);
				RegisterSensors(false);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			mWidth = width;
			mHeight = height;

			// Bubbles and drops learn the new bounds before the bitmaps are reloaded at the
			// surface width.
			for (int i = 0; i < bubbles.size(); i++) {
				bubbles.get(i).updateDimension(width, height);
			}

			for (int i = 0; i < drops.size(); i++) {
				drops.get(i).updateDimension(width, height);
			}

			UpdateGraphics(width);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops a running drawFrame from posting another frame.
			mVisible = false;
			mHandler.removeCallbacks(mDrawWallpaper);
			RegisterSensors(false);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only the lift of a finger records a position; any other action clears it, so a drag
			// leaves no fingerprint until it ends.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mTouchX = event.getX();
				mTouchY = event.getY();
			} else {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			wallpaperFPS.PreProcess();

			tweenManager.update();

			if (SETTINGS_IsBatteryIndicator) {
				// While the indicator is on, the battery level replaces the user's level,
				// including -1 before the first broadcast arrives.
				SETTINGS_LEVEL = BatteryLevel;
			}

			// Pixels to push the background and foam down; for example, level 75 on an 800 px tall
			// surface gives 200.
			Offset = ((100 - SETTINGS_LEVEL) * mHeight / 100.0f);

			matrix.reset();
			// The tweened rotation is reduced by 1.5 and clamped to plus or minus 25 degrees; 45
			// becomes 30 and is then capped at 25.
			float angle = foamTween.rotation_degrees / 1.5f;
			float sign = Math.signum(angle);
			angle = sign * Math.min(Math.abs(angle), 25);
			matrix.preRotate(angle, foam.getWidth() / 2.0f, foam.getHeight() / 2.0f);
			// Centers the foam horizontally and puts its vertical center on the fill line at
			// Offset.
			matrix.postTranslate(mWidth / 2.0f - foam.getWidth() / 2, -foam.getHeight() / 2.0f + Offset);

			if (SETTINGS_ShowFingerPrints && mTouchX != -1) {
				Fingerprints fingerprint = new Fingerprints(fingerprintImage);
				fingerprint.SetPosition(mTouchX, mTouchY, rollAngle);
				fingerprints.add(fingerprint);
				mTouchX = -1;
				mTouchY = -1;
			}

			fingerprintsRemove.clear();
			// Faded entries with alpha below zero are collected first and removed afterwards, so
			// the list is not changed while it is being walked.
			for (int i = 0; i < fingerprints.size(); i++) {
				if (fingerprints.get(i).alpha < 0) {
					fingerprintsRemove.add(fingerprints.get(i));
				}
			}
			fingerprints.removeAll(fingerprintsRemove);

			if (SETTINGS_Drops) {
				Collections.sort(drops, new MyScaleComparableDrops());
			}

			try {
				// lockCanvas can return null when the surface is not ready; the frame is then
				// skipped, but timing and rescheduling still happen. The finally block posts the
				// canvas even if drawing throws.
				c = holder.lockCanvas();
				if (c != null) {
					// Draw Background
					c.drawColor(Color.BLACK);
					// Drawing order sets the layering: background, bubbles, foam, foreground,
					// fingerprints, and drops on top.
					c.drawBitmap(background, 0, Offset, null);

					// Draw Bubbles
					for (int i = 0; i < bubbles.size(); i++) {
						bubbles.get(i).draw(c);
					}

					c.drawBitmap(foam, matrix, paint);

					// Draw Foreground
					c.drawBitmap(foreground, 0, 0, null);

					// Draw finger prints

					for (int i = 0; i < fingerprints.size(); i++) {
						fingerprints.get(i).draw(c);
					}

					// Draw drops
					if (SETTINGS_Drops) {
						for (int i = 0; i < drops.size(); i++) {
							drops.get(i).draw(c);
						}
					}
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			wallpaperFPS.PostProcess();

			// Removing the pending frame first keeps a direct call, such as the one from
			// onVisibilityChanged, from starting a second repost chain.
			mHandler.removeCallbacks(mDrawWallpaper);
			if (mVisible) {
				mHandler.postDelayed(mDrawWallpaper, wallpaperFPS.GetDelayTime());
			}

		}

		void drawTouchPoint(Canvas c) {

		}
	}
}
