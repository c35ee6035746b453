package app.linkage;

/** Loads the textures that a {@link BootstrapRegistry}'s caches were asked for, in the background. */
class RefreshThread extends Thread {
    private final BootstrapRegistry registry;

    RefreshThread(BootstrapRegistry registry) {
        this.registry = registry;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            for (Object cache : BootstrapRegistry.entriesOf(registry).values()) {
                ((TextureCache) cache).drainPending();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
