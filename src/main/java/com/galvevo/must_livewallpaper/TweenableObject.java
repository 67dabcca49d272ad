package com.galvevo.must_livewallpaper;

import aurelienribon.tweenengine.Tweenable;

/** Holds the foam's rotation for the tweens: type 7 is the rotation alone, type 6 the rotation and the x and y offsets. */
public class TweenableObject implements Tweenable {
	public float rotation_degrees = 0;
	private float x = 0;
	private float y = 0;

	@Override
	public int getTweenValues(int tweenType, float[] returnValues) {
		returnValues[0] = rotation_degrees;
		if (tweenType != 6) {
			return 1;
		}
		returnValues[1] = x;
		returnValues[2] = y;
		return 3;
	}

	@Override
	public void onTweenUpdated(int tweenType, float[] newValues) {
		rotation_degrees = newValues[0];
		if (tweenType == 6) {
			x = newValues[1];
			y = newValues[2];
		}
	}
}
