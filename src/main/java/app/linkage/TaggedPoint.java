/*
 * Extends a BlockPos4 position with an integer tag that takes part in equals and hashCode, so
 * equal coordinates with different tags stay distinct keys, and a subclass instance never equals
 * this class.
 */
package app.linkage;

import java.util.Objects;

public class TaggedPoint extends BlockPos4 {
	private int tag;

	@Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tag);
    }

    public TaggedPoint(double x, double y, double z, int tag) {
		super(x, y, z);
		this.tag = tag;
	}

	public TaggedPoint(int x, int y, int z, int tag) {
		super(x, y, z);
		this.tag = tag;
	}

	public TaggedPoint(BlockPos4 point, int tag) {
		this(point.getX(), point.getY(), point.getZ(), tag);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		TaggedPoint that = (TaggedPoint) o;
		return tag == that.tag;
	}
	
	public int getTag() { return tag; }
	
	public Direction2 getColorValue() {
		// A tag of -1 yields null instead of going through Direction2.ofKind.
		if (tag == -1) return null;
		return Direction2.ofKind(tag);
	}
}
