package app.linkage;

/** A projectile of the game as found among the entities of the world. */
public class Cell extends ValueHolder4 {
    public Cell(Object handle) {
        super(handle);
    }

    public Object getValue() {
        return this.getHandle();
    }
}
