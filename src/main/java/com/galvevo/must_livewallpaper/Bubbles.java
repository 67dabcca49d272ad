package com.galvevo.must_livewallpaper;

import android.graphics.Bitmap;

/** A bubble rising from the bottom of the surface to the liquid line, where it starts again at the bottom. */
public class Bubbles extends Sprite {
	public Bubbles(Wallpaper.WallpaperEngine engine, Bitmap bitmap) {
		super(engine, bitmap);
	}

	@Override
	void reset(boolean anywhere) {
		scale = 0.5f + random.nextFloat();
		speed = height * (0.002f + random.nextFloat() * 0.006f);
		x = random.nextFloat() * (width - bitmap.getWidth() * scale);
		float top = Math.max(engine.Offset, 0);
		y = anywhere ? top + random.nextFloat() * (height - top) : height;
	}

	@Override
	boolean move() {
		y -= speed;
		if (y < engine.Offset) {
			reset(false);
		}
		return y >= engine.Offset;
	}
}
