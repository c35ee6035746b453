/*
 * Accepts a click point only when it lies outside the screen's hit region, by negating that
 * region's own hit test.
 */
package app.linkage;

import java.awt.Point;

class OutsideFilter implements ClickListener
{
	final ConnectionScreen region;
	
	@Override
	public boolean
	hitTest( Point p )
	{
		boolean hit;
		
		hit = !region.getHitRegion().hitTest( p );

		return hit;
	}
	
	OutsideFilter( ConnectionScreen screen )
	{
		this.region = screen;
	}
}
