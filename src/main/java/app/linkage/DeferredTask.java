package app.linkage;

public class DeferredTask extends ToggleWidget {
	
	public DeferredTask(String name, double value, SegmentPanel panel, Runnable action) {
		this(name, value, false, panel, action);
	}
	
	public DeferredTask(String name, double value, boolean selected, SegmentPanel panel, Runnable action) {
		super(name, value, selected);
		setEnabled(true);
		// unless this task is already the panel's overlay, run the action on the task executor
		setOnPress(() -> {
			if (equals(panel.getOverlay())) return;
			(ModuleManager2.taskExecutor).execute(() -> {
						action.run();
						setSelectedState(true);
						panel.setOverlay(this);
					});
		});
		
		if (selected) {
			action.run();
			panel.setOverlay(this);
		}
		
	}

	public void setFixed(boolean fixed) {
		setFixedSize(fixed);
	}
}
