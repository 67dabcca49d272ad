// Stands in for the tween engine: advances its groups by the time passed on SystemClock.uptimeMillis() and drops finished ones.
package aurelienribon.tweenengine;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class TweenManager {
	private final List<TweenGroup> groups = new ArrayList<>();

	void add(TweenGroup group) {
		group.start();
		group.updatedAt = SystemClock.uptimeMillis();
		groups.add(group);
	}

	public void update() {
		long now = SystemClock.uptimeMillis();
		groups.removeIf(group -> {
			long passed = now - group.updatedAt;
			group.updatedAt = now;
			return group.advance(passed) >= 0;
		});
	}

	public void clear() {
		groups.clear();
	}
}
