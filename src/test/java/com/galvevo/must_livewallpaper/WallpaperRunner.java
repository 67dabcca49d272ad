package com.galvevo.must_livewallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start: plays the wallpaper picker's part under Robolectric and writes what was drawn to
 * target/wallpaper.png. Run it with mvn test -Dtest=WallpaperRunner [-Dwidth=720 -Dheight=1280 -Dlevel=60];
 * the plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRunner {
	/** Stands in for the screen: the engine's own surface gives no canvas under Robolectric, this one draws into a Bitmap. */
	static class Screen extends BaseSurfaceHolder {
		final Bitmap bitmap;
		int frames;

		Screen(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public boolean onAllowLockCanvas() {
			return true;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	/** Does what Android does when the wallpaper is chosen, and returns the engine that onCreateEngine() gave. */
	static Wallpaper.WallpaperEngine start(Screen screen) throws Exception {
		Wallpaper wallpaper = Robolectric.setupService(Wallpaper.class);
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) wallpaper.onCreateEngine();
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, screen);
		shadowOf(engine.sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		engine.onCreate(screen);
		engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void battery(int level, int scale) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		shadowOf(getMainLooper()).idle();
	}

	static void run(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void run() throws Exception {
		Screen screen = new Screen(Integer.getInteger("width", 720), Integer.getInteger("height", 1280));
		start(screen);
		battery(Integer.getInteger("level", 60), 100);
		run(2000);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen.frames + " frames drawn; the last is in target/wallpaper.png");
	}
}
