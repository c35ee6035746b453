package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/** An attribute of a class file: a name in the constant pool and its data bytes. */
public class Attribute2 {
    protected ConstantPool2 pool;
    int name;
    byte[] data;

    protected Attribute2(ConstantPool2 pool, int name, byte[] data) {
        this.pool = pool;
        this.name = name;
        this.data = data;
    }

    public Attribute2(ConstantPool2 pool, String name, byte[] data) {
        this(pool, pool.addUtf8Info(name), data);
    }

    protected Attribute2(ConstantPool2 pool, int name, DataInputStream in) throws IOException {
        this.pool = pool;
        this.name = name;
        this.data = new byte[in.readInt()];
        in.readFully(this.data);
    }

    public String getName() {
        return pool.getUtf8Info(name);
    }

    public ConstantPool2 getPool() {
        return pool;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** A copy of this attribute in newCp; the data bytes are copied unchanged. */
    public Attribute2 copy(ConstantPool2 newCp, Map<String, String> classnameMap) {
        return new Attribute2(newCp, getName(), data.clone());
    }

    void remapNames(Map<String, String> classnameMap) {
    }

    void remap(Map<String, String> classnameMap) {
    }

    void rename(String oldName, String newName) {
    }
}
