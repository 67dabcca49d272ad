// Stands in for the tween engine: moves one tween type of a Tweenable from its values at the start to its targets.
package aurelienribon.tweenengine;

public class Tween extends TweenPart {
	private final Tweenable target;
	private final int tweenType;
	private final int duration;
	private final TweenEquation equation;
	private float[] targets;
	private float[] startValues;
	private int count;
	private long elapsed;

	private Tween(Tweenable target, int tweenType, int duration, TweenEquation equation) {
		this.target = target;
		this.tweenType = tweenType;
		this.duration = duration;
		this.equation = equation;
	}

	/** A tween that gives the target its values at once. */
	public static Tween set(Tweenable target, int tweenType) {
		return new Tween(target, tweenType, 0, null);
	}

	public static Tween to(Tweenable target, int tweenType, int durationMillis, TweenEquation equation) {
		return new Tween(target, tweenType, durationMillis, equation);
	}

	public Tween target(float... values) {
		targets = values;
		return this;
	}

	@Override
	void start() {
		startValues = new float[targets.length];
		count = target.getTweenValues(tweenType, startValues);
		elapsed = 0;
	}

	@Override
	long advance(long millis) {
		elapsed += millis;
		float done = elapsed >= duration ? 1 : equation.compute(elapsed / (float) duration);
		float[] values = new float[count];
		for (int i = 0; i < count; i++) {
			values[i] = startValues[i] + (targets[i] - startValues[i]) * done;
		}
		target.onTweenUpdated(tweenType, values);
		return elapsed >= duration ? elapsed - duration : -1;
	}
}
