/*
 * Draws a logic operator's display name, upper-cased, inside a 20-wide outlined box centred on the
 * component's vertical midpoint, with two 1 by 5 accent ticks added only when the operator is AND.
 */
package app.linkage;

import java.awt.Color;

class PanelPainter extends Component2 {
	/**
	 * Compared by identity with LogicOperator.AND to decide whether the accent ticks are drawn.
	 */
	private final LogicOperator owner;
	
	
	@Override
	public double getPreferredHeight() {
		return 20;
	}

	@Override
	public void draw() {
		final TextRenderer renderer = getTextRenderer( 0.65 );
		final String str = owner.getDisplayName().toUpperCase();
		final double size = 20;
		// x is moved 2.5 left of the component origin; the box, ticks and text are all placed from
		// this x.
		final double x = getX() - 5 / 2d, y = getY();
		try {
		if ( owner==LogicOperator.AND ) {
		RenderUtils.drawFilledRectFloat( x + size / 2, y - 1, 1, 5, Palette.ACCENT );
		RenderUtils.drawFilledRectFloat( x + size / 2, y + getHeight() / 2 + renderer.getStringWidth( str ) + 2, 1, 5, Palette.ACCENT );
		}
		}
		catch( final RenderException ex ) {
			throw passThrough( ex );
		}
		// The string width serves as the box's vertical extent, so the box grows with the label
		// length, padded by 2.5 above and below.
		final double textY = y + getHeight() / 2 - renderer.getStringWidth( str ) / 2;
		RenderUtils.drawRectOutline( x, textY - 5 / 2d, size, renderer.getStringWidth( str ) + 5, Palette.BORDER, 1 );
		renderer.drawCenteredString( str, x + size / 2, y + getHeight() / 2 - renderer.getStringWidth( str ) / 2, Color.WHITE );
	}

	@Override
	public double getPreferredWidth() {
		return 50;
	}

	private static RenderException passThrough(final RenderException ex) {
		return ex;
	}

	public PanelPainter(final LogicOperator operator) {
		this.owner = operator;
	}
}
