package app.linkage;

/**
 * Resets a toolbar slot to the screen size and makes another slot the active screen.
 *
 */
class RestoreTask implements Task2 {
	/** The slot made the active screen. */
	final ToolbarSlot target;
	final ToolbarSlot source;

	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param source
	 *            The slot that is reset.
	 * @param target
	 *            The slot made the active screen.
	 */
	RestoreTask(ToolbarSlot source, ToolbarSlot target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public void run() {
		// The source slot starts at the screen height and is given its base y as target.
		IntPair dimensions = GLColor.getScreenSize();
		ToolbarSlot.setLastY(source, dimensions.second);
		ToolbarSlot.setTargetY(source, source.getBaseY());
		ToolbarSlot.setReordering(source, true);
		// Set last, after the source slot has been reset.
		ModuleManager2.activeScreen = target;
	}
}
