// Stands in for the tween engine: an easing, mapping the part of the duration passed (0 to 1) to the part of the way done.
package aurelienribon.tweenengine;

public interface TweenEquation {
	float compute(float t);
}
