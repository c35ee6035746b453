package app.linkage;

/**
 * The game's class handles that MethodLinker8, ReflectiveBridge and ReflectiveBridge6 bind their
 * members on, resolved by names that the code hides. Without the game they stay null.
 */
public final class LinkTypes {
    public static Class<?> ARGUMENT_TYPE;
    public static Class<?> BRIDGE;
    public static Class<?> END_MARKER;
    public static Class<?> OWNER;
    public static Class<?> RESULT;
    public static Class<?> RESULT_TYPE;

    private LinkTypes() {
    }
}
