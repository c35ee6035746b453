package app.linkage;

class OneShotFlag {
	final FlagOwner source;
	private boolean ready;
	private boolean pending;

	private OneShotFlag(FlagOwner source) {
		this.source = source;
	}

	OneShotFlag(FlagOwner source, EmptyHolder2 emptyHolder) {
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

	public boolean takePending() {
		if (this.pending) {
			this.pending = false;
			return true;
		}
		return false;
	}
}
