/*
 * A toggle switch that, after updating its own state, passes each new value on as its owner
 * screen's active flag.
 */
package app.linkage;

class CheckboxBinding extends ToggleSwitch {

	final GameScreen3 owner;

	@Override
	public void setOn(Boolean on) {
		super.setOn(on);
		owner.setActive(on.booleanValue());
	}

	CheckboxBinding(GameScreen3 owner, String title1, String title2, boolean on) {
		super(title1, title2, on);
		this.owner = owner;
	}
}
