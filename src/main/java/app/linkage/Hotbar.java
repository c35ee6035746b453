package app.linkage;

/** Stand-in for an armour, food or other item kind of the game, read for its armour slot, protection and heal amount. There is no game here. */
public class Hotbar {
    private final Object handle;

    public Hotbar(Object handle) {
        this.handle = handle;
    }

    public Hotbar(ClassFilter2 item) {
        this(item.get());
    }

    public Object getHandle() {
        return this.handle;
    }

    public int getArmorSlot() {
        throw new IllegalStateException("no game is running");
    }

    public int getProtection() {
        throw new IllegalStateException("no game is running");
    }

    public int getArmorValue() {
        return getProtection();
    }

    public int getSize() {
        throw new IllegalStateException("no game is running");
    }
}
