/*
 * A task that toggles a ToolbarSlot's active flag. When the slot is active, it selects the slot's
 * model on the GamePanel and activates its items; otherwise it selects nothing and deactivates the
 * slot. It then calls finish.
 */
package app.linkage;

class Completion implements Task2 {

	final ToolbarSlot source;
	final GamePanel callback;

	private static RenderException keepException(RenderException x) {
		return x;
	}

	@Override
	public void run() {
		this.execute();
	}

	Completion(ToolbarSlot source, GamePanel callback) {
		this.source = source;
		this.callback = callback;
	}

	public void execute() {
		try {
			// The flag is read back after it is set, so the branch follows the stored state.
			boolean active = !ToolbarSlot.isActiveOf(this.source);
			ToolbarSlot.setActive(this.source, active);
			if (ToolbarSlot.isActiveOf(this.source)) {
				this.callback.select(this.source.getModel());
				this.source.activateItems();
			} else {
				this.callback.select((Module) null);
				this.source.deactivate();
			}
			this.callback.finish();
		} catch (RenderException ex) {
			throw keepException(ex);
		}
	}
}
