package app.linkage;

/**
 * The game's class handles that DynamicLinker12 binds its members on, resolved by names that the
 * code hides. Without the game they stay null.
 */
public final class TypeTable {
    public static Class<?> ownerType;
    public static Class<?> valueType;

    private TypeTable() {
    }
}
