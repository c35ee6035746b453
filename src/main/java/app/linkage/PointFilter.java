/*
 * Overrides PointListener.hitTest: a point inside the editor panel's bounds but outside the
 * overlay's bounds returns true. Every other point gets the interface's default answer.
 */
package app.linkage;

import java.awt.Point;

class PointFilter implements app.linkage.PointListener {

	@Override
	public boolean hitTest(Point point) {
		if (hitArea.getPanel().getBounds().contains(point)) {
			if (overlay.getBounds().contains(point))
				return PointListener.super.hitTest(point);

			return true;
		}

		return PointListener.super.hitTest(point);
	}

	final ProxyWidget overlay;
	final InventoryEditor hitArea;

	PointFilter(InventoryEditor inventoryEditor, ProxyWidget proxyWidget) {
		this.hitArea = inventoryEditor;
		this.overlay = proxyWidget;
	}

}
