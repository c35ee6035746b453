/*
 * Orders score accessors by area, computed as length times scale from a ScaleAccessor built on
 * each accessor's value type, and compares the two areas with Float.compare.
 */
package app.linkage;

import java.util.Comparator;

class AreaComparator implements Comparator<ScoreAccessor> {

	final Board owner;

	@Override
	public int compare(ScoreAccessor a, ScoreAccessor b) {
		final ValueHandle lvA = a.getValue();
		final ValueHandle lvB = b.getValue();
		final ScaleAccessor scaleA = new ScaleAccessor(
				lvA.getType());
		final ScaleAccessor scaleB = new ScaleAccessor(
				lvB.getType());
		final float areaA = scaleA.getLength() * scaleA.getScale();
		final float areaB = scaleB.getLength() * scaleB.getScale();
		return Float.compare(areaA, areaB);
	}

	AreaComparator(Board panel2) {
		this.owner = panel2;
	}
}
