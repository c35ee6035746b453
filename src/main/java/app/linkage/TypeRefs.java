package app.linkage;

/**
 * The game's class handles that ReflectiveLinker17 binds its members on, resolved by names that
 * the code hides. Without the game they stay null.
 */
public final class TypeRefs {
    public static Class<?> CURRENT;
    public static Class<?> LEGACY;
    public static Class<?> OWNER;

    private TypeRefs() {
    }
}
