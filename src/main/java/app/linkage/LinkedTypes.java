package app.linkage;

/**
 * The game's class handles that DynamicAccessors binds its members on, resolved by names that the
 * code hides. Without the game they stay null.
 */
public final class LinkedTypes {
    public static Class<?> accessorTarget;
    public static Class<?> argumentType;
    public static Class<?> entryType;
    public static Class<?> flagOwnerType;
    public static Class<?> holderType;
    public static Class<?> itemType;
    public static Class<?> nameType;
    public static Class<?> objectType;
    public static Class<?> ownerType;
    public static Class<?> refType;
    public static Class<?> referenceType;
    public static Class<?> sourceType;
    public static Class<?> valueType;

    private LinkedTypes() {
    }
}
