/*
 * An event that holds a float density. When the base fire succeeds, it applies the density either
 * as fog density or as a global scalar, depending on Config3's cached value.
 */
package app.linkage;

public class DensityNode extends BaseEvent {
	
	/**
	 * One counter is shared by every DensityNode, so the instance and static getters return the
	 * same object.
	 */
	private static final UsageCounter listeners = new UsageCounter();
	
	private float density;

	@Override
	public UsageCounter getListeners() {
		return DensityNode.listeners;
	}
	
	public static UsageCounter getEventListeners() {
		return DensityNode.listeners;
	}

	@Override
	public boolean fire() {
		boolean fired =  super.fire();
		try {
			if (!fired) {
				return fired;
			}
			// Cached values from 16 to 34 apply neither setter, yet the event still reports that
			// it fired.
			if (Config3.getCachedValue() <= 15) {
				GlState.setFogDensity(this.density);
			} else if (Config3.getCachedValue() >= 35) {
				ScalarHandle.setGlobal(this.density);
			}
		} catch (RenderException ex) {
			throw keepException(ex);
		}
		return fired;
	}

	public void setDensity(float f) {
		this.density = f;
	}

	public DensityNode(float f) {
		this.density = f;
	}

	public float getDensity() {
		return this.density;
	}

	private static RenderException keepException(RenderException x) {
		return x;
	}
}
