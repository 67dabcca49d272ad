// Stands in for the tween engine: what a tween and a group share, so that a group holds both.
package aurelienribon.tweenengine;

public abstract class TweenPart {
	/** Begins the part: a tween reads its start values here. */
	abstract void start();

	/** Moves on by millis; returns the milliseconds left over once the part is done, or -1 while it runs. */
	abstract long advance(long millis);
}
