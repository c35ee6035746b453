/*
 * Gives subclasses a fixed 20 by 20 preferred size and empty tick, event and content hooks; its
 * only work is placing a draggable parent during layout.
 */
package app.linkage;

public abstract class CenteredComponent extends ScrollPanel {
	@Override
	public double getPreferredWidth() {
		return 20;
	}
	@Override
	public void onTick() {
		
	}
	@Override
	public void handleEvent(final Event event) {
		
	}
	@Override
	public void updateContent() {
		
	}
	@Override
	public double getPreferredHeight() {
		return 20;
	}
	
	// Centres a draggable parent on the screen
	@Override
	public void onLayout() {
		try {
			if ( this.getParent() instanceof DragNode ) {
					// The parent's x is a quarter of the screen width minus half the preferred
					// width: a screen 800 wide gives 800 / 4 - 20 / 2 = 190. The next line sets y
					// the same way from the height.
					this.getParent().setX( GameClient.getScreenWidth() / 4 - this.getPreferredWidth() / 2.0 );
					this.getParent().setY( GameClient.getScreenHeight() / 4 - this.getPreferredHeight() / 2.0 );
			}
		}
		catch( final RenderException ex ) {
			// passThrough hands back the same exception, so it is rethrown unchanged.
			throw passThrough( ex );
		}
	}

	private static RenderException passThrough(final RenderException ex) {
		return ex;
	}
}
