package app.linkage;

/** Stand-in for an item lying in the game's world, around the game's entity object. There is no game here to read it. */
public class ColorView extends Entity2 {
    public ColorView(Object handle) {
        super(handle);
    }

    public ColorView(Entity2 entity) {
        super(entity.getHandle());
    }

    /** The stack of the item. */
    public ValueHandle getColor() {
        throw new IllegalStateException("no game is running");
    }

    public double getPrevX() {
        return getPrevPosX();
    }

    public double getPrevY() {
        return getPrevPosY();
    }

    public double getPrevZ() {
        return getPrevPosZ();
    }
}
