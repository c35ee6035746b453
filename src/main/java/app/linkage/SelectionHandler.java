/*
 * On a point press, selects the owning shadow box through ModuleManager2, but only when the box is
 * active and not already selected.
 */
package app.linkage;

import java.awt.Point;

class SelectionHandler implements PointListener {

	final ShadowBox owner;

	@Override
	public void onPointPressed(Point ev, MouseButton button) {
		if (!ShadowBox.isActiveOf(owner))
			return;
		if (!owner.isSelected())
			ModuleManager2.select(owner);
	}

	SelectionHandler(ShadowBox panel2) {
		this.owner = panel2;
	}
}
