/*
 * Carries a key code and whether the key went down. Every KeyEvent shares one static UsageCounter,
 * which is returned both by the static getter and by the instance override.
 */
package app.linkage;

/** A key of the keyboard went down or up. */
public class KeyEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final int key;
    private final boolean down;

    public KeyEvent(int key, boolean down) {
        this.key = key;
        this.down = down;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }
}
