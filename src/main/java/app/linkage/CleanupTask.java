package app.linkage;

/**
 * Updates the menu bar.
 * 
 */
class CleanupTask implements app.linkage.Task2 {
	/** The menu bar to update. */
	final ToolbarPanel3 owner;

	/** Only constructor, need to set the menu bar. */
	CleanupTask(ToolbarPanel3 menuBar) {
		this.owner = menuBar;
	}

	@Override
	public void run() {
		// All work is done by the menu bar's reset.
		owner.reset();
	}
}
