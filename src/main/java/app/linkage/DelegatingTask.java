package app.linkage;

/**
 * Task that forwards to a {@link SyncController2}.
 * 
 */
class DelegatingTask implements app.linkage.Task2 {
	/** The controller to delegate to. */
	final SyncController2 target;

	/**
	 * Ctor.
	 * @param target controller to be delegated to.
	 */
	DelegatingTask(final SyncController2 target) {
		this.target = target;
	}

	/**
	 * Delegates to the controller.
	 */
	@Override
	public void run() {
		// Passes the stored controller to the static runFor rather than calling a method on it.
		SyncController2.runFor(target);
	}
}
