package app.linkage;

/** A method of a class in the bytecode library's class model: its access flags. */
public class Attributes2 {
    private int accessFlags;

    public int getAccessFlags() {
        return accessFlags;
    }
}
