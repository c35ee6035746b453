/*
 * On each press, after the default handling, flips the wrapped LabelBox's enabled flag and
 * notifies the box's listener if it has one.
 */
package app.linkage;

import java.awt.Point;

class PointerListener implements PointListener {
	
	final LabelBox box;
	
	PointerListener(LabelBox box) {
		this.box = box;
	}
	
	@Override
	public void onPointPressed(Point point, MouseButton event) {
		PointListener.super.onPointPressed(point, event);
		LabelBox.assignEnabled(box, !LabelBox.readEnabled(box));
		if (LabelBox.getListener(box) != null) {
			LabelBox.getListener(box).notifyChanged();
		}
	}

}
