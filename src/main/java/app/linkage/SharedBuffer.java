/*
 * Holds a class-wide int array reached through static getBuffer and setBuffer, null until
 * setBuffer assigns one.
 */
package app.linkage;

public class SharedBuffer extends TagHolder {
    private static int[] buffer;

    static {
        if (getBuffer() != null) {
            setBuffer(new int[4]);
        }
    }

    public static int[] getBuffer() {
        return buffer;
    }

    public static void setBuffer(int[] newBuffer) {
        buffer = newBuffer;
    }
}
