package app.linkage;

/**
 * Stand-in for an item kind of the game (a sword, a block of wool...), around the game's item
 * object. Its kinds are the game's item classes; the rest needs the game, which is not here.
 */
public class ClassFilter2 {
    private final Object handle;

    public ClassFilter2(Object handle) {
        this.handle = handle;
    }

    public static ClassFilter2 byId(int id) {
        throw new IllegalStateException("no game is running");
    }

    public static ClassFilter2 from(String name) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's number of this item kind. */
    public int getValue() {
        throw new IllegalStateException("no game is running");
    }

    public Object get() {
        return this.handle;
    }

    public boolean isEmpty() {
        return this.handle == null;
    }

    public boolean isPresent() {
        return this.handle != null;
    }

    /** Whether the item is of the given kind, a class of the game. */
    public boolean isOf(Class<?> kind) {
        return kind.isInstance(this.handle);
    }

    public boolean matches(Class<?> kind) {
        return this.isOf(kind);
    }

    public boolean hasFlag(Class<?> kind) {
        return this.isOf(kind);
    }

    public boolean has(Class<?> kind) {
        return this.isOf(kind);
    }

    public static ClassFilter2 forId(int id) {
        return byId(id);
    }

    public static ClassFilter2 fromIndex(int id) {
        return byId(id);
    }

    /** How many of the item one stack holds. */
    public int getSize() {
        throw new IllegalStateException("no game is running");
    }

    /** The item's registry name (its toString()). */
    public Object getKey() {
        throw new IllegalStateException("no game is running");
    }

    /** The most damage a stack of the item takes before it breaks. */
    public int getMaximum() {
        throw new IllegalStateException("no game is running");
    }

    public int getNumericId() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the stack's damage value tells kinds of this item apart. */
    public boolean usesFlags() {
        throw new IllegalStateException("no game is running");
    }

    /** The name that the item shows for the given stack. */
    public String getName(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's registry of item kinds. */
    public static Object getRegistry() {
        throw new IllegalStateException("no game is running");
    }

    public Object getRaw() {
        return this.handle;
    }

    public boolean isInstanceOf(Class<?> kind) {
        return this.isOf(kind);
    }

    public void fill(ClassFilter2 item, java.util.List list) {
        throw new IllegalStateException("no game is running");
    }

    public int getCode() {
        throw new IllegalStateException("no game is running");
    }

    public int getId() {
        return this.getNumericId();
    }

    public int getMaxDamage() {
        throw new IllegalStateException("no game is running");
    }

    public boolean exists() {
        return this.isPresent();
    }

    public boolean isNone() {
        return this.isEmpty();
    }

    public boolean isEmptyValue() {
        return this.isEmpty();
    }

    public boolean isUsable() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isAllowed() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isValid() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isMovable() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isLocked() {
        throw new IllegalStateException("no game is running");
    }

    public Object getItems() {
        return this.handle;
    }
}
