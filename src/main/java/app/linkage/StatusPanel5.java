package app.linkage;

public class StatusPanel5 extends ShadowPainter {
	private final AccountPanel state;
	private GameScreen offlineView;
	
	private final PingTarget model;
	
	private final BooleanSettingHolder liveView;
	
	
	private boolean showingOffline = false;
	
	public StatusPanel5( AccountPanel state, PingTarget model ) {
		super( 99.0D, state.f() );
		
		this.model = model;
		liveView = new BooleanSettingHolder( model );
		this.state = state;
		
		offlineView = new GameScreen( new ChatMessenger( model ) );
		
		h( false );
		a( new Component2[] { liveView} );
	}
	
	
	public void showOffline() {
		showingOffline = true;
		a( (Component2) liveView );
		a( new Component2[] { offlineView });
		y( true );
	}
	
	@Override
	public double i() {
		return showingOffline ? offlineView.f() : liveView.f();
	}
	
	@Override
	public void t() {
		super.t();
		
		if ( model.h() == ConnectionState.ONLINE ) {
			offlineView.getOverlay().p( true );
		} else {
			offlineView.getOverlay().p( false );
		}
	}
	
	
	public void showOnline() {
		showingOffline = false;
		a( (Component2) offlineView );
		a( new Component2[] { liveView } );
		y( true );
	}
	public BooleanSettingHolder getLiveView() {
		return liveView;
	}


	public GameScreen getOfflineView() {
		return offlineView;
	}
}
