package com.galvevo.must_livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.Random;

/** What Bubbles and Drops share: a bitmap at a random position and scale that moves a step each time it is drawn. */
public abstract class Sprite {
	static final Random random = new Random();

	final Wallpaper.WallpaperEngine engine;
	final Bitmap bitmap;
	final Matrix matrix = new Matrix();
	final float rotation = random.nextFloat() * 360;
	public boolean CanRotate = true;
	public float scale;
	float x;
	float y;
	float speed;
	float width;
	float height;

	Sprite(Wallpaper.WallpaperEngine engine, Bitmap bitmap) {
		this.engine = engine;
		this.bitmap = bitmap;
	}

	/** Places the sprite anew on the surface, with a new scale and speed. */
	abstract void reset(boolean anywhere);

	/** Moves the sprite a step, and returns false where it is not to be drawn. */
	abstract boolean move();

	public void updateDimension(int width, int height) {
		this.width = width;
		this.height = height;
		reset(true);
	}

	public void draw(Canvas c) {
		if (!move()) {
			return;
		}
		matrix.setScale(scale, scale);
		if (CanRotate) {
			matrix.postRotate(rotation, bitmap.getWidth() * scale / 2, bitmap.getHeight() * scale / 2);
		}
		matrix.postTranslate(x, y);
		c.drawBitmap(bitmap, matrix, engine.paint);
	}
}
