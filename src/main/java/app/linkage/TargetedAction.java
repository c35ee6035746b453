/*
 * Task that reloads its profile only when it equals the application's current profile, then
 * refreshes the component in every case.
 */
package app.linkage;

class TargetedAction implements Task2 {
	final ActivatableComponent component;
	final Profile2 target;

	@Override
	public void run() {
		if (AppController.current.getProfiles().getCurrent().equals(this.target)) {
			this.target.reload();
		}
		this.component.refresh();
	}

	TargetedAction(ActivatableComponent paramActivatableComponent,
			Profile2 paramProfile2) {
		this.component = paramActivatableComponent;
		this.target = paramProfile2;
	}
}
