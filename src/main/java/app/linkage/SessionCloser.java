/*
 * A task that, when run, passes its ListenerBinding to ListenerBinding.bindFrom.
 */
package app.linkage;

class SessionCloser implements Task2 {
	final ListenerBinding owner;

	SessionCloser(final ListenerBinding owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ListenerBinding.bindFrom(this.owner);
	}
}
