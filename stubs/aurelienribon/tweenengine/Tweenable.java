// Stands in for the tween engine, which Maven Central does not serve in this version: an object that tweens can move.
package aurelienribon.tweenengine;

public interface Tweenable {
	/** Writes the current values of the given tween type into returnValues and returns how many there are. */
	int getTweenValues(int tweenType, float[] returnValues);

	/** Takes the new values of the given tween type. */
	void onTweenUpdated(int tweenType, float[] newValues);
}
