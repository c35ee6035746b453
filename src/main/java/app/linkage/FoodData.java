package app.linkage;

/** Stand-in for the hunger of a player of the game. There is no game here. */
public class FoodData {
    private final Object handle;

    public FoodData(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public int getFoodLevel() {
        throw new IllegalStateException("no game is running");
    }
}
