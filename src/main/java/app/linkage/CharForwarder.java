package app.linkage;

/**
 * A custom CharListener that writes the contents of the triggering
 * ReflectiveHost into the target's label
 *
 */
class CharForwarder implements CharListener {
	final MenuScreen3 target;
	final ReflectiveHost owner;

	@Override
	public void onChar(char typedChar, int keyCode) {
		target.setLabel(ReflectiveHost.getDelegate(owner).getText());
	}

	/**
	 * Construct the CharForwarder, injecting the triggering ReflectiveHost
	 * instance along with its target.
	 */
	CharForwarder(ReflectiveHost owner, MenuScreen3 target) {
		this.owner = owner;
		this.target = target;
	}
}
