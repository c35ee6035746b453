/*
 * A null type descriptor that reports kind 5, is always nullable, returns itself as its element
 * type and matches with score 0.
 */
package app.linkage;

public class NullType extends TypeInfo {
    @Override
    public int getKind() {
        return 5;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    public NullType() {
        super("null-type");
    }

    @Override
    public TypeInfo elementAt(int n) {
        return this;
    }

    @Override
    public int typeMatch(ConstantPool2 pool) {
        return 0;
    }
}
