/*
 * Defines four shared SlotHolder constants numbered 1 to 4 and builds a TripleKey from an int, the
 * holder's read slot and zero.
 */
package app.linkage;

public class StrokeStyle extends TripleKey {
	public static final SlotHolder TYPE_ONE = new SlotHolder(1);
	public static final SlotHolder TYPE_THREE = new SlotHolder(3);
	public static final SlotHolder TYPE_FOUR = new SlotHolder(4);
	public static final SlotHolder TYPE_TWO = new SlotHolder(2);
	
	public StrokeStyle(int i, SlotHolder slot) {
		super(i, SlotHolder.readSlot(slot), 0);
	}

}
