/*
 * Disconnects and then shuts down the host's client, and finally calls ShutdownContext.finish.
 */
package app.linkage;

class ShutdownTask implements Runnable {
	final ShutdownContext host;

	ShutdownTask(final ShutdownContext host) {
		this.host = host;
	}

	@Override
	public void run() {
		try {
			this.host.client.disconnect();
		} catch (BaseException op) {
			op.printStackTrace();
		}
		this.host.client.shutdown();
		ShutdownContext.finish(this.host);
	}
}
