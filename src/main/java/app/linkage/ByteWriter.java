/*
 * Builds a byte sequence by appending to it. Each write method first calls extend to reserve room
 * and then fills the new tail, while size counts the valid bytes inside a possibly larger array.
 * getByte and setByte reach only bytes already written, and toByteArray returns a copy trimmed to
 * size.
 */
package app.linkage;

class ByteWriter implements Cloneable
{
    /**
     * Starts at 64 bytes and is replaced by a larger copy on growth; nothing is written past size,
     * so bytes added by extend alone read as zero.
     */
    private byte[] buffer;
    private int size;
    
    public ByteWriter() {
        this.buffer = new byte[64];
        this.size = 0;
    }
    
    /**
     * The check is against size, not capacity, and the byte is sign-extended, so a stored 0xFF
     * comes back as -1.
     */
    public int getByte(final int i) {
        try {
            if (i < 0 || this.size <= i) {
                throw new ArrayIndexOutOfBoundsException(i);
            }
            return this.buffer[i];
        }
        catch (ArrayIndexOutOfBoundsException ex) { throw unwrap(ex); }
    }
    
    public final int getSize() {
        return this.size;
    }
    
    public void setByte(final int i, final int value) {
        try {
            if (i < 0 || this.size <= i) {
                throw new ArrayIndexOutOfBoundsException(i);
            }
            this.buffer[i] = (byte)value;
        }
        catch (ArrayIndexOutOfBoundsException ex) { throw unwrap(ex); }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        final ByteWriter copy = (ByteWriter)super.clone();
        // Gives the copy its own array, so later writes to either object do not show in the other.
        copy.buffer = (byte[])this.buffer.clone();
        return copy;
    }
    
    // Grows the written length by count bytes, enlarging the buffer when needed
    public void extend(final int count) {
        if (this.size + count > this.buffer.length) {
            // Doubling is based on size, not capacity: size 64 plus count 4 gives 128, while size
            // 0 plus count 100 gives 0, so 100 is used.
            int newCapacity = this.size << 1;
            if (newCapacity < this.size + count) {
                newCapacity = this.size + count;
            }
            final byte[] grown = new byte[newCapacity];
            System.arraycopy(this.buffer, 0, grown, 0, this.size);
            this.buffer = grown;
        }
        this.size += count;
    }
    
    /**
     * Appends the bytes in argument order and keeps only the low eight bits of each, so the caller
     * sets the byte order.
     */
    public void writeInt(final int b0, final int b1, final int b2, final int b3) {
        this.extend(4);
        this.buffer[this.size - 4] = (byte)b0;
        this.buffer[this.size - 3] = (byte)b1;
        this.buffer[this.size - 2] = (byte)b2;
        this.buffer[this.size - 1] = (byte)b3;
    }
    
    public void writeByte(final int value) {
        this.extend(1);
        this.buffer[this.size - 1] = (byte)value;
    }
    
    public final byte[] toByteArray() {
        final byte[] dst = new byte[this.size];
        System.arraycopy(this.buffer, 0, dst, 0, this.size);
        return dst;
    }
    
    public void writeShort(final int b0, final int b1) {
        this.extend(2);
        this.buffer[this.size - 2] = (byte)b0;
        this.buffer[this.size - 1] = (byte)b1;
    }

    private static ArrayIndexOutOfBoundsException unwrap(ArrayIndexOutOfBoundsException ex) {
        return ex;
    }
}
