/*
 * Runs an endless polling loop that ends once the current controller reports active. Until then,
 * each 100 ms pass checks whether requestFlush has set the pending flag, and if so waits another
 * 100 ms and then flushes the controller's workers.
 */
package app.linkage;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundRefresher implements Runnable {

	private final AtomicBoolean pending;
	private final Timer flusher = new Timer();

	@Override
	public void run() {
		do {
			try {
				if (AppController.current.isActive())
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (RenderException m) {
				throw m;
			}

			// The extra 100 ms pause lets requests that arrive close together share a single
			// flush.
			if (pending.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				AppController.current.getWorkers().flush();

				pending.set(false);
			}
		} while (true);
	}

	public void requestFlush() {
		pending.set(true);
	}

	public BackgroundRefresher() {
		pending = new AtomicBoolean();
	}

}
