package app.linkage;

public class CharsHandle extends LinkFlags {
    public CharsHandle(Object handle) {
        super(handle);
    }

    public int getCount() {
        return AppContext2.getInstance().charsLinker.getCount(handle);
    }

    /**
     * The count and the chars come from separate linker calls.
     */
    public char[] getChars() {
        return AppContext2.getInstance().charsLinker.getChars(handle);
    }
}
