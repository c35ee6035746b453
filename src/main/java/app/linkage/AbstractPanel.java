/*
 * Abstract base for panels: a ShadowPainter built with both arguments zero, plus a per-instance
 * boolean flag and a Component2 array shared by the class.
 */
package app.linkage;

public abstract class AbstractPanel extends ShadowPainter {

	private static Component2[] slots;

	private boolean flag = false;

	public static Component2[] getSlots() {
		return slots;
	}

	public AbstractPanel() {
		super(0.0, 0.0);
	}

	public abstract boolean isReady();

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return this.flag;
	}

	static {
		// The static block creates a three-element array only when none is set.
		if (AbstractPanel.getSlots() == null) {
			AbstractPanel.setSlots(new Component2[3]);
		}
	}

	public static void setSlots(Component2[] slots) {
		AbstractPanel.slots = slots;
	}
	
}
