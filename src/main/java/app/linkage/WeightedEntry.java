package app.linkage;

/** The weight by which item stacks are ranked; it is read from the game's item. */
public final class WeightedEntry {
    private WeightedEntry() {
    }

    public static double weight(ValueHandle item) {
        throw new IllegalStateException("no game is running");
    }
}
