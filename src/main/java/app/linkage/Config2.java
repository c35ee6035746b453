package app.linkage;

/** Stand-in for the game's text codes, key states and item values that the add-on reads. There is no game here. */
public final class Config2 {
    /** The marker that starts a formatting code in the game's text. */
    public static final String colorCode = "\u00a7";
    public static final String separator = colorCode;
    public static final String prefix = colorCode;
    public static final String label = colorCode;

    /** Set once the game's general options have been applied. */
    public static boolean active;

    private Config2() {
    }

    public static boolean isActive() {
        return active;
    }

    /** Whether the given key binding of the game is held down. */
    public static boolean isPressed(Object keyBinding) {
        throw new IllegalStateException("no game is running");
    }

    public static boolean shouldToggle(Object toggle) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's value of an item stack. */
    public static double score(Object stack) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's armour value of a stack, for helmets and boots. */
    public static double armorScore(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public static double chestplateScore(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public static double leggingsScore(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public static double toDouble(Object stack) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the entity at the given index of the game's world is valid. */
    public static boolean isValid(int index) {
        throw new IllegalStateException("no game is running");
    }
}
