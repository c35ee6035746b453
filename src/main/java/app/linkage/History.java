package app.linkage;

/** The player's positions of the last ticks, under the name some modules use. */
public class History extends PlayerHistory {
    public History(int size) {
        super(size);
    }

    public boolean isTriggered() {
        return isReady();
    }
}
