/*
 * Defines four integer mode constants, numbered 1 to 4, and holds the AccessOwner given at
 * construction.
 */
package app.linkage;

public class AccessModes {
    public static final int MODE_READ = 2;
    public static final int MODE_EXEC = 3;
    public static final int MODE_WRITE = 4;
    public static final int MODE_NONE = 1;
    final AccessOwner source;

    public AccessModes(AccessOwner source) {
        this.source = source;
    }
}
