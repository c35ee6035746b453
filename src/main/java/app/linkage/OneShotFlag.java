/*
 * Keeps a ready flag and a one-time pending signal for a ConnectionManager; the static setters
 * return the value they store.
 */
package app.linkage;

class OneShotFlag {
	final ConnectionManager source;
	private boolean ready;
	private boolean pending;

	private OneShotFlag(ConnectionManager source) {
		this.source = source;
	}

	OneShotFlag(ConnectionManager source, EmptyHolder2 emptyHolder) {
		this(source);
	}

	static boolean setReady(OneShotFlag flag, boolean value) {
		flag.ready = value;
		return value;
	}

	static boolean setPending(OneShotFlag flag, boolean value) {
		flag.pending = value;
		return value;
	}

	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Returns true at most once for each time pending is set, because it clears the flag on
	 * success.
	 */
	public boolean takePending() {
		if (this.pending) {
			this.pending = false;
			return true;
		}
		return false;
	}
}
