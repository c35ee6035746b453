/*
 * Lays out a Code attribute body in one array: max stack, max locals, a four-byte code length, the
 * code, then four zero bytes.
 */
package app.linkage;

/** The Code attribute of a method: max stack, max locals and the bytecode, with no handlers. */
public class CodeAttribute extends Attribute2 {
    public static final String NAME = "Code";

    public CodeAttribute(ConstantPool2 pool, int maxStack, int maxLocals, byte[] code) {
        // Twelve extra bytes hold two shorts and the length before the code, and after it a zero
        // exception-table length and a zero attribute count.
        super(pool, NAME, new byte[12 + code.length]);
        ByteReader.writeShort(maxStack, data, 0);
        ByteReader.writeShort(maxLocals, data, 2);
        ByteReader.write32bit(code.length, data, 4);
        System.arraycopy(code, 0, data, 8, code.length);
    }

    public int getMaxStack() {
        return ByteReader.readShort(data, 0);
    }

    public int maxLocals() {
        return ByteReader.readShort(data, 2);
    }

    public byte[] getCode() {
        // Each call copies out a fresh array.
        byte[] code = new byte[data.length - 12];
        System.arraycopy(data, 8, code, 0, code.length);
        return code;
    }
}
