package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/** One entry of a {@link ConstantPool2}; {@code index} is its slot in the pool. */
abstract class PoolEntry {
    int index;

    PoolEntry(int index) {
        this.index = index;
    }

    public abstract int getTag();

    public abstract void print(PrintWriter out);

    public abstract void write(DataOutputStream out) throws IOException;

    /** Adds this entry to {@code dest} and returns its index there. */
    public abstract int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames);
}
