/*
 * Provides static big-endian helpers that read and write 16-bit and 32-bit values at an index in a
 * byte array.
 */
package app.linkage;

final class ByteReader {
    private ByteReader() {}

    static int readShort(byte[] code, int index) {
        // Masking each byte with 0xff keeps it unsigned, so 0xFF 0xFE reads as 65534 and never as
        // a negative number.
        return ((code[index] & 0xff) << 8) | (code[index + 1] & 0xff);
    }

    static int readUnsignedShort(byte[] code, int index) {
        return readShort(code, index);
    }

    static int read(byte[] code, int index) {
        return readShort(code, index);
    }

    static void writeShort(int value, byte[] code, int index) {
        code[index] = (byte) (value >>> 8);
        code[index + 1] = (byte) value;
    }

    static void write16bit(int value, byte[] code, int index) {
        writeShort(value, code, index);
    }

    static void write32bit(int value, byte[] code, int index) {
        // Writes the high half first, so 0x12345678 is stored as 12 34 56 78.
        writeShort(value >>> 16, code, index);
        writeShort(value, code, index + 2);
    }
}
