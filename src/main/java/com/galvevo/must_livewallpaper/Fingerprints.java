package com.galvevo.must_livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/** A print left where a finger was lifted, turned by the roll; it fades a step each time it is drawn. */
public class Fingerprints {
	public int alpha = 255;
	private final Bitmap image;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint();

	public Fingerprints(Bitmap image) {
		this.image = image;
	}

	public void SetPosition(float x, float y, float angle) {
		matrix.setRotate(angle, image.getWidth() / 2.0f, image.getHeight() / 2.0f);
		matrix.postTranslate(x - image.getWidth() / 2.0f, y - image.getHeight() / 2.0f);
	}

	public void draw(Canvas c) {
		paint.setAlpha(alpha);
		c.drawBitmap(image, matrix, paint);
		alpha -= 5;
	}
}
