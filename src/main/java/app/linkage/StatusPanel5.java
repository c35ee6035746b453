/*
 * Keeps one of two child views inside a transparent container built with 99 and the account
 * panel's preferred height: a live view made from the ping target, or an offline view wrapping a
 * messenger for the same target. showOffline and showOnline swap which child is attached and
 * request a new layout. getHeight follows whichever view is showing, and every layout pass turns
 * the offline view's overlay on only while the target reports ONLINE.
 */
package app.linkage;

public class StatusPanel5 extends ShadowPainter {
	private final AccountPanel state;
	private GameScreen offlineView;
	
	private final PingTarget model;
	
	private final BooleanSettingHolder liveView;
	
	
	/**
	 * Chooses whose preferred height getHeight reports; it starts false to match the live view
	 * that the constructor attaches.
	 */
	private boolean showingOffline = false;
	
	public StatusPanel5( AccountPanel state, PingTarget model ) {
		super( 99.0D, state.getPreferredHeight() );
		
		this.model = model;
		liveView = new BooleanSettingHolder( model );
		this.state = state;
		
		offlineView = new GameScreen( new ChatMessenger( model ) );
		
		setOpaque( false );
		addChildren( new Component2[] { liveView} );
	}
	
	
	public void showOffline() {
		showingOffline = true;
		removeChild( (Component2) liveView );
		addChildren( new Component2[] { offlineView });
		setNeedsLayout( true );
	}
	
	@Override
	public double getHeight() {
		return showingOffline ? offlineView.getPreferredHeight() : liveView.getPreferredHeight();
	}
	
	@Override
	public void layout() {
		super.layout();
		
		if ( model.getStatus() == ConnectionState.ONLINE ) {
			offlineView.getOverlay().setActive( true );
		} else {
			offlineView.getOverlay().setActive( false );
		}
	}
	
	
	public void showOnline() {
		showingOffline = false;
		removeChild( (Component2) offlineView );
		addChildren( new Component2[] { liveView } );
		setNeedsLayout( true );
	}
	public BooleanSettingHolder getLiveView() {
		return liveView;
	}


	public GameScreen getOfflineView() {
		return offlineView;
	}
}
