/*
 * An event that flushes its shared handler before the base fire, and exposes the field and world
 * from Settings.
 */
package app.linkage;

public class FlushOnFire extends EventHub {
	
	@Override
	public boolean fire() {
		this.sharedHandler.flush();
		return super.fire();
	}

	public TextField2 getPlayer() {
		return Settings.getField();
	}

	public World getWorld() {
		return Settings.getWorld();
	}
}
