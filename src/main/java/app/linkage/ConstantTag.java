package app.linkage;

import java.io.PrintWriter;
import java.util.Map;

/** A pool entry written under the second set of names that the entry classes use. */
abstract class ConstantTag extends PoolEntry {
    ConstantTag(int index) {
        super(index);
    }

    public abstract int getTypeId();

    public abstract void dump(PrintWriter out);

    public abstract int evaluate(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames);

    @Override
    public int getTag() {
        return getTypeId();
    }

    @Override
    public void print(PrintWriter out) {
        dump(out);
    }

    @Override
    public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
        return evaluate(src, dest, classNames);
    }
}
