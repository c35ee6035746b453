/*
 * Wraps a handle whose character count and char array are read through the context's charsLinker.
 */
package app.linkage;

public class CharsHandle extends LinkFlags {
    public CharsHandle(Object handle) {
        super(handle);
    }

    /** The height of the section's lowest blocks. */
    public int getBaseY() {
        // Always throws IllegalStateException, whatever the handle holds.
        throw new IllegalStateException("no game is running");
    }

    public int getCount() {
        return AppContext2.getInstance().charsLinker.getCount(handle);
    }

    public char[] getChars() {
        return AppContext2.getInstance().charsLinker.getChars(handle);
    }
}
