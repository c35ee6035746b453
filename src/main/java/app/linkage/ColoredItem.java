/*
 * A ShapeNode with a label and two colors that also keeps the StyledPanel it was built for.
 */
package app.linkage;

import java.awt.Color;

class ColoredItem extends ShapeNode {
	final StyledPanel tree;
	
	@Override
	public void setScale(double scale) {
		super.setScale(scale);
	}

	ColoredItem(StyledPanel panel, String label, Color color, Color secondaryColor) {
		super(label, color, secondaryColor);
		tree = panel;
	}
}
