// Stands in for the tween engine: the linear easing.
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

public class Linear {
	public static final TweenEquation INOUT = t -> t;
}
