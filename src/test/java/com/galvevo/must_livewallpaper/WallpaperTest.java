/*
 * Drives the wallpaper engine under Robolectric with WallpaperRunner's start, battery and run
 * helpers, then checks the pixels and state it leaves behind. The checks cover the liquid line
 * against battery level and settings, the foam's tilt, bubbles, drops, prints, frame pacing, and
 * what hiding, resizing and destroying stop or free. Each test draws into its own 720 by 1280
 * Screen, so pixel counts read back only what the engine drew. Settings written before start test
 * reading at start; settings written after start test that a change is picked up during the next
 * run.
 */
package com.galvevo.must_livewallpaper;

import static com.galvevo.must_livewallpaper.WallpaperRunner.battery;
import static com.galvevo.must_livewallpaper.WallpaperRunner.run;
import static com.galvevo.must_livewallpaper.WallpaperRunner.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * Exact colour the liquid is expected to be drawn in; count compares pixels for equality, so a
	 * blended edge pixel is not counted.
	 */
	static final int LIQUID = Color.rgb(200, 137, 30);
	/**
	 * Exact colour of a drop's pixels, used only to tell whether any drop was drawn at all.
	 */
	static final int DROP = Color.rgb(80, 160, 255);
	/**
	 * JUnit makes a new test instance per method, so every test starts from a fresh, blank bitmap.
	 */
	final WallpaperRunner.Screen screen = new WallpaperRunner.Screen(720, 1280);

	/**
	 * Uses the same preferences file as the wallpaper; callers end with commit(), which writes at
	 * once, so the next run sees the value.
	 */
	static SharedPreferences.Editor settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, 0).edit();
	}

	/** Counts the pixels of the given colour in the rows from top to bottom. */
	int count(int color, int top, int bottom) {
		// The width 720 is fixed to match the Screen, and bottom must be greater than top or the
		// array size goes negative.
		int[] pixels = new int[720 * (bottom - top)];
		screen.bitmap.getPixels(pixels, 0, 720, 0, top, 720, bottom - top);
		int n = 0;
		for (int pixel : pixels) {
			n += pixel == color ? 1 : 0;
		}
		return n;
	}

	boolean listening(Wallpaper.WallpaperEngine engine) {
		// True only when both the orientation listener and the battery receiver are registered.
		return !shadowOf(engine.sm).getListeners().isEmpty()
				&& shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED));
	}

	@Test
	public void startDrawsTheLiquidBelowItsLineAtAbout24Frames() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		battery(60, 100);
		// The first 3000 ms let start-up settle before frames are counted over the next 2000 ms.
		run(3000);
		int frames = screen.frames;
		run(2000);
		// Between 41 and 55 frames in 2 s brackets the expected 48 at 24 frames per second.
		assertTrue(screen.frames - frames > 40 && screen.frames - frames < 56);
		// 60 of 100 leaves 40% empty: 1280 × 0.4 = 512.
		assertEquals(512, engine.Offset, 0.01);
		// The band of 50 rows above the line at 512 must hold no liquid.
		assertEquals(0, count(LIQUID, 0, 462));
		// Rows 562 to 1279 are 718 rows; more than half their pixels must be liquid, which leaves
		// room for bubbles drawn over it.
		assertTrue(count(LIQUID, 562, 1280) > 720 * 718 / 2);
	}

	@Test
	public void batteryBroadcastMovesTheLiquidLine() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		battery(45, 50);
		run(100);
		// 45 of 50 is 90%, so the line sits at 1280 × 0.1 = 128.
		assertEquals(128, engine.Offset, 0.01);
		// Without a scale extra the level is expected to read -1, and the asserted offset 1280 ×
		// 1.01 = 1292.8 matches a level of -1%.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45));
		run(100);
		assertEquals(-1, engine.BatteryLevel);
		assertEquals(1292.8, engine.Offset, 0.01);
	}

	@Test
	public void settingsAreReadAtStartAndOnChange() throws Exception {
		// With the battery indicator off, the level setting of 75 is used instead of the battery,
		// and turning the sensor off must leave no sensor listener.
		settings().putBoolean("is_battery_indicator", false).putBoolean("is_sensor_enabled", false).putInt("level", 75).commit();
		Wallpaper.WallpaperEngine engine = start(screen);
		battery(30, 100);
		run(100);
		// 1280 × (1 − 0.75) = 320; the battery's 30 is ignored.
		assertEquals(320, engine.Offset, 0.01);
		assertTrue(shadowOf(engine.sm).getListeners().isEmpty());
		settings().putInt("level", 50).commit();
		run(100);
		// The level change to 50 is picked up while running: 1280 × 0.5 = 640.
		assertEquals(640, engine.Offset, 0.01);
	}

	float foamAngle(Wallpaper.WallpaperEngine engine) {
		float[] values = new float[9];
		engine.matrix.getValues(values);
		// Reads the rotation of the foam matrix as atan2(skew y, scale x), which gives the angle
		// when the matrix holds only rotation and uniform scale.
		return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
	}

	void roll(Wallpaper.WallpaperEngine engine, float roll) {
		Sensor sensor = engine.sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Sensor values are azimuth, pitch and roll, so only the third entry carries the roll.
		shadowOf(engine.sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, roll }).build());
	}

	@Test
	public void foamTiltsWithTheRollOverItsDuration() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		roll(engine, 30);
		run(300);
		// Halfway through, the tween must be strictly between its start and the target, so it
		// moves over time rather than jumping.
		assertTrue(engine.foamTween.rotation_degrees > 10 && engine.foamTween.rotation_degrees < 30);
		run(300);
		assertEquals(30, engine.foamTween.rotation_degrees, 0.01);
		// A roll of 30 is expected to tilt the drawn foam by 20 degrees, and a roll of 90 by only
		// 25.
		assertEquals(20, foamAngle(engine), 0.01);
		roll(engine, 90);
		run(1000);
		assertEquals(90, engine.foamTween.rotation_degrees, 0.01);
		assertEquals(25, foamAngle(engine), 0.01);
		roll(engine, 90.75f);
		run(100);
		// A 0.75 degree step must leave the rotation within 0.01 of 90 after 100 ms.
		assertEquals(90, engine.foamTween.rotation_degrees, 0.01);
	}

	@Test
	public void bubblesRiseBelowTheLiquidLine() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		battery(50, 100);
		run(1000);
		assertEquals(200, engine.bubbles.size());
		float[] before = new float[200];
		for (int i = 0; i < 200; i++) {
			before[i] = engine.bubbles.get(i).y;
		}
		run(100);
		for (int i = 0; i < 200; i++) {
			float y = engine.bubbles.get(i).y;
			// Bubbles.move resets any bubble that rises above Offset to y = height, so each y is
			// either higher than before or exactly 1280.
			assertTrue(y >= engine.Offset && (y < before[i] || y == 1280));
		}
	}

	@Test
	public void dropsSlideDownSortedByScaleAndShowOnlyWhenSet() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		float[] before = new float[4];
		for (int i = 0; i < 4; i++) {
			before[i] = engine.drops.get(i).y;
		}
		run(40);
		for (int i = 0; i < 4; i++) {
			Drops drop = engine.drops.get(i);
			// A drop that passed the bottom restarts above the top at −bitmap height × scale,
			// hence y < 0.
			assertTrue(drop.y > before[i] || drop.y < 0);
			// Drops must stay in ascending scale order, so smaller drops are drawn first.
			assertTrue(i == 0 || engine.drops.get(i - 1).scale <= drop.scale);
		}
		assertTrue(count(DROP, 0, 1280) > 0);
		settings().putBoolean("show_drops", false).commit();
		run(100);
		assertEquals(0, count(DROP, 0, 1280));
	}

	void touch(Wallpaper.WallpaperEngine engine, int action) {
		// Event at (300, 200) with down and event times 0; the 50 ms run lets a frame draw it.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 300, 200, 0));
		run(50);
	}

	@Test
	public void aLiftLeavesAPrintThatFades() throws Exception {
		settings().putBoolean("show_drops", false).commit();
		Wallpaper.WallpaperEngine engine = start(screen);
		touch(engine, MotionEvent.ACTION_UP);
		assertEquals(1, engine.fingerprints.size());
		// The print is 120 px wide at this width, so x = 370 lies past its right edge at 360 and
		// must stay black.
		assertTrue(screen.bitmap.getPixel(300, 200) != Color.BLACK && screen.bitmap.getPixel(370, 200) == Color.BLACK);
		// Fingerprints.draw lowers alpha by 5 per frame: 255 / 5 = 51 frames, about 2.1 s at 24
		// frames per second, well inside 3000 ms.
		run(3000);
		assertEquals(0, engine.fingerprints.size());
		touch(engine, MotionEvent.ACTION_DOWN);
		touch(engine, MotionEvent.ACTION_MOVE);
		// Turning prints off between down and up must stop the lift from adding a print.
		settings().putBoolean("show_fingerprints", false).commit();
		touch(engine, MotionEvent.ACTION_UP);
		assertEquals(0, engine.fingerprints.size());
	}

	@Test
	public void hiddenStopsFramesAndListenersUntilShown() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		assertTrue(listening(engine));
		engine.onVisibilityChanged(false);
		int frames = screen.frames;
		run(1000);
		// Not one frame may be posted while hidden.
		assertEquals(frames, screen.frames);
		assertTrue(shadowOf(engine.sm).getListeners().isEmpty());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		engine.onVisibilityChanged(true);
		run(1000);
		// Showing the engine again must restart both frames and the two listeners.
		assertTrue(screen.frames > frames + 10 && listening(engine));
	}

	@Test
	public void surfaceChangeScalesImagesByTheReferenceWidth() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		assertEquals(720, engine.background.getWidth());
		// 120 px at width 720; the halving at 360 shows images scale with surface width.
		assertEquals(120, engine.fingerprintImage.getWidth());
		engine.onSurfaceChanged(screen, 0, 360, 640);
		assertEquals(360, engine.foam.getWidth());
		assertEquals(60, engine.fingerprintImage.getWidth());
		// The new size must reach every sprite's width and height, not only the bitmaps.
		assertEquals(360, engine.bubbles.get(0).width, 0);
		assertEquals(640, engine.drops.get(0).height, 0);
		engine.onSurfaceChanged(screen, 0, 72, 128);
		assertEquals(72, engine.foreground.getWidth());
	}

	@Test
	public void framePacingMovesTheDelayEveryTenthFrameAndKeepsTheMinimum() {
		// The test expects the delay to stay at 8 ms for ten frames, become 50 on the eleventh,
		// and fall back to the minimum 8 after a frame that took 45 ms.
		WallpaperFPS fps = new WallpaperFPS(24, 8, 10);
		for (int i = 0; i < 10; i++) {
			fps.PreProcess();
			fps.PostProcess();
			assertEquals(8, fps.GetDelayTime());
			SystemClock.sleep(8);
		}
		fps.PreProcess();
		fps.PostProcess();
		assertEquals(50, fps.GetDelayTime());
		fps.PreProcess();
		SystemClock.sleep(45);
		fps.PostProcess();
		assertEquals(8, fps.GetDelayTime());
	}

	@Test
	public void destroyStopsFramesUnregistersAndRecycles() throws Exception {
		Wallpaper.WallpaperEngine engine = start(screen);
		engine.onDestroy();
		int frames = screen.frames;
		run(1000);
		assertEquals(frames, screen.frames);
		// All four bitmaps must be recycled once the engine is destroyed.
		assertTrue(engine.background.isRecycled() && engine.foreground.isRecycled() && engine.foam.isRecycled() && engine.fingerprintImage.isRecycled());
		assertTrue(shadowOf(engine.sm).getListeners().isEmpty());
		// Destroyed before any surface change loaded the bitmaps.
		Robolectric.setupService(Wallpaper.class).onCreateEngine().onDestroy();
	}

	@Test
	public void loadBitmapFromViewDrawsAtTheLayoutSize() throws Exception {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(40, 30));
		view.setBackgroundColor(Color.RED);
		Bitmap bitmap = start(screen).loadBitmapFromView(view);
		// The bitmap must take the view's 40 × 30 layout size; x = 39 is the last column.
		assertEquals(30, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(39, 0));
	}
}
