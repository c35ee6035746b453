/*
 * Toggles the given progress label between expanded and collapsed on every point press, whatever
 * the point or button.
 */
package app.linkage;

import java.awt.Point;

class ClickHandler implements PointListener {


	final Container owner;
	final ProgressLabel panel;

	@Override
	public void onPointPressed(Point target, MouseButton ev) {
		panel.setExpanded(!panel.isExpanded());
	}

	ClickHandler(Container panel2, ProgressLabel spoilerPanel) {
		this.owner = panel2;
		this.panel = spoilerPanel;
	}
}
