package app.linkage;

public class FlushOnFire extends EventHub {
	
	@Override
	public boolean fire() {
		this.sharedHandler.flush();
		return super.fire();
	}
}
