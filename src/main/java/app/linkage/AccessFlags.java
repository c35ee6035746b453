package app.linkage;

/** Tests of the access flags of classes, fields and methods. */
final class AccessFlags {
    static final int PRIVATE = 0x0002;
    static final int STATIC = 0x0008;

    private AccessFlags() {
    }

    static boolean isPrivate(int flags) {
        return (flags & PRIVATE) != 0;
    }

    static boolean isStatic(int flags) {
        return (flags & STATIC) != 0;
    }
}
