/*
 * Ties an Operand to an Attributes2 record and an index position.
 */
package app.linkage;

public class Slot {
	public Operand owner;
	public Attributes2 info;
	public int index;

	public Slot(final Operand owner, final Attributes2 info, final int index) {
		this.owner = owner;
		this.info = info;
		this.index = index;
	}

	public boolean isStatic() {
		// 0x8 is the JVM ACC_STATIC access flag bit.
		return (this.info.getAccessFlags() & 0x8) != 0;
	}
}
