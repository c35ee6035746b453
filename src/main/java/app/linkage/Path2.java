/*
 * An ordered list of Marker3 points, read back by index as x and y coordinates; toString reports
 * only the length.
 */
package app.linkage;

import java.util.ArrayList;

public class Path2 {
	/**
	 * The list is raw, but add is the only insert, so every element is a Marker3 and the casts
	 * hold.
	 */
	private ArrayList segments = new ArrayList();

	public int size() {
		return this.segments.size();
	}

	public void removeAt(int index) {
		this.segments.remove(index);
	}

	public void add(Marker3 marker) {
		this.segments.add(marker);
	}

	public float getYAt(int index) {
		Marker3 marker = (Marker3) this.segments.get(index);
		return marker.getPosY();
	}

	public float getXAt(int index) {
		Marker3 marker = (Marker3) this.segments.get(index);
		return marker.getPosX();
	}

	@Override
	public String toString() {
		return new StringBuffer().append("[Path length=").append(this.size())
				.append("]").toString();
	}
}
