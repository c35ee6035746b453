package app.linkage;

/** A vector object of the game. */
public class Vec3 extends LinkFlags {
    public Vec3(Object handle) {
        super(handle);
    }

    public static Vec3 of(double x, double y, double z) { throw GameLinks.notRunning(); }

    public Object getRaw() {
        return handle;
    }
}
