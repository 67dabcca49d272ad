package com.galvevo.must_livewallpaper;

import android.graphics.Bitmap;

/** A drop on the glass sliding slowly down; one that leaves the bottom starts again at the top. */
public class Drops extends Sprite {
	public Drops(Wallpaper.WallpaperEngine engine, Bitmap bitmap) {
		super(engine, bitmap);
	}

	@Override
	void reset(boolean anywhere) {
		scale = 0.75f + random.nextFloat();
		speed = height * random.nextFloat() * 0.001f;
		x = random.nextFloat() * (width - bitmap.getWidth() * scale);
		y = anywhere ? random.nextFloat() * height : -bitmap.getHeight() * scale;
	}

	@Override
	boolean move() {
		y += speed;
		if (y > height) {
			reset(false);
		}
		return true;
	}
}
