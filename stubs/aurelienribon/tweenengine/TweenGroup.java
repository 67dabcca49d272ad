// Stands in for the tween engine: runs its tweens and groups one after another (sequence) or all together (parallel).
package aurelienribon.tweenengine;

import java.util.Arrays;

public class TweenGroup extends TweenPart {
	private final TweenPart[] parts;
	private final boolean sequence;
	private final boolean[] finished;
	private int next;
	private int repeats;
	private int repeatDelay;
	private long waited = -1; // the milliseconds waited between two rounds, -1 while a round runs
	long updatedAt;

	private TweenGroup(boolean sequence, TweenPart... parts) {
		this.sequence = sequence;
		this.parts = parts;
		finished = new boolean[parts.length];
	}

	public static TweenGroup parallel(TweenPart... parts) {
		return new TweenGroup(false, parts);
	}

	public static TweenGroup sequence(TweenPart... parts) {
		return new TweenGroup(true, parts);
	}

	/** Runs the group count more times, each after delayMillis. */
	public TweenGroup repeat(int count, int delayMillis) {
		repeats = count;
		repeatDelay = delayMillis;
		return this;
	}

	public TweenGroup addToManager(TweenManager manager) {
		manager.add(this);
		return this;
	}

	@Override
	void start() {
		waited = -1;
		next = 0;
		Arrays.fill(finished, false);
		for (int i = 0; i < (sequence ? Math.min(1, parts.length) : parts.length); i++) {
			parts[i].start();
		}
	}

	@Override
	long advance(long millis) {
		while (true) {
			if (waited >= 0) {
				waited += millis;
				if (waited < repeatDelay) {
					return -1;
				}
				millis = waited - repeatDelay;
				start();
			}
			long left = sequence ? advanceSequence(millis) : advanceParallel(millis);
			if (left < 0 || repeats == 0) {
				return left;
			}
			repeats--;
			waited = 0;
			millis = left;
		}
	}

	private long advanceSequence(long millis) {
		while (next < parts.length) {
			millis = parts[next].advance(millis);
			if (millis < 0) {
				return -1;
			}
			if (++next < parts.length) {
				parts[next].start();
			}
		}
		return millis;
	}

	private long advanceParallel(long millis) {
		long left = millis;
		boolean running = false;
		for (int i = 0; i < parts.length; i++) {
			if (!finished[i]) {
				long partLeft = parts[i].advance(millis);
				finished[i] = partLeft >= 0;
				running |= !finished[i];
				left = finished[i] ? Math.min(left, partLeft) : left;
			}
		}
		return running ? -1 : left;
	}
}
