package app.linkage;

/** An entry of the game's list of things to draw, and the object it draws. */
public class Renderer extends LinkFlags {
    public Renderer(Object handle) {
        super(handle);
    }

    public LinkFlags getDelegate() { throw GameLinks.notRunning(); }
}
