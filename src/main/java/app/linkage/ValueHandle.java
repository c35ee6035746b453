package app.linkage;

/** A stack of items of the game: wraps the game's item stack object. */
public class ValueHandle extends LinkFlags {
    public ValueHandle(Object handle) {
        super(handle);
    }

    public static ValueHandle of(Object handle) {
        return new ValueHandle(handle);
    }

    /** Whether the slot holds no stack; reading a stack of the game needs the game. */
    public boolean isEmptyValue() {
        if (handle == null) {
            return true;
        }
        throw new IllegalStateException("no game is running");
    }

    public boolean hasType() {
        return !isEmptyValue();
    }

    /** The stack's item kind. */
    public ClassFilter2 getType() {
        throw new IllegalStateException("no game is running");
    }

    /** The stack's damage value. */
    public int getFlags() {
        throw new IllegalStateException("no game is running");
    }

    public void setFlags(int flags) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's stack object, null for an empty slot. */
    public Object getContent() {
        return handle;
    }

    /** The name shown for the stack. */
    public String getName() {
        throw new IllegalStateException("no game is running");
    }

    public String getString() {
        return getName();
    }

    public ClassFilter2 getItem() {
        return getType();
    }

    public boolean isPresent() {
        return hasItem();
    }

    public boolean hasItem() {
        return !isEmptyValue();
    }

    public boolean isValid() {
        return hasItem();
    }

    public boolean isActive() {
        return hasItem();
    }

    /** The game's number of the stack's item kind. */
    public int getSlot() {
        return getType().getId();
    }

    public EntityGroup getHolder() {
        throw new IllegalStateException("no game is running");
    }

    public static ValueHandle of(ClassFilter2 item) {
        throw new IllegalStateException("no game is running");
    }

    public int getCount() {
        throw new IllegalStateException("no game is running");
    }

    public int getHash() {
        return getCount();
    }

    /** Sets the number of items in the stack. */
    public void setSize(int count) {
        throw new IllegalStateException("no game is running");
    }

    /** Puts the enchantment on the stack at the given level. */
    public void setAt(ModeAccessor enchantment, short level) {
        throw new IllegalStateException("no game is running");
    }

    /** The lines of the stack's lore. */
    public java.util.List<String> getNames() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's tag list of the stack's enchantments. */
    public ChildList2 getList() {
        throw new IllegalStateException("no game is running");
    }

    public int getDisplayCount() {
        return getCount();
    }

    public int getDamage() {
        return getFlags();
    }

    public float sample(int x, int y, int z) {
        throw new IllegalStateException("no game is running");
    }

    public int getMaxCount() {
        throw new IllegalStateException("no game is running");
    }

    public int getSize() {
        return getMaxCount();
    }

    public boolean hasValue() {
        return hasItem();
    }

    public int getAmount() {
        return getCount();
    }

    public boolean isMovable() {
        return hasItem();
    }

    public boolean isUsable() {
        throw new IllegalStateException("no game is running");
    }

    public int getStage() {
        return getCount();
    }
}
