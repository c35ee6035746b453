/*
 * A GlowLabel that, on every refresh after the base refresh, marks itself ready only while its
 * Component2 is active and its ValueTracker is not synced.
 */
package app.linkage;

import java.awt.Color;

class StatefulPanel extends GlowLabel {
	
	final NodeBinder scene;
	final ValueTracker renderer;
	final Component2 model;
	
	@Override
	public void refresh() {
		super.refresh();
		setReady(model.isActive() && !renderer.isSynced());
	}
	
	StatefulPanel(NodeBinder binder, String label, Color color, double x, double y, double width, Component2 component, ValueTracker tracker) {
		super(label, color, x, y, width);
		scene = binder;
		model = component;
		renderer = tracker;
	}
}
