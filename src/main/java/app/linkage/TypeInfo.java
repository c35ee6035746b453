package app.linkage;

/** The type that a stack-map frame gives a local variable or a stack slot. */
public abstract class TypeInfo {
    private final String name;

    protected TypeInfo() {
        this(null);
    }

    protected TypeInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The frame's verification tag: 5 for null, 7 for an object type. */
    public abstract int getKind();

    /** The element type of an array of this type with n dimensions. */
    public abstract TypeInfo elementAt(int n);

    /** The pool index that a frame writes after the tag, or 0 when the tag has none. */
    public int computeSize(ConstantPool2 pool) {
        return 0;
    }

    public int typeMatch(ConstantPool2 pool) {
        return computeSize(pool);
    }

    public boolean isCompatible(TypeInfo other) {
        return this == other;
    }

    public boolean isWide() {
        return false;
    }

    public boolean isNullable() {
        return false;
    }
}
