/*
 * Walks bytecode one instruction at a time by JVM opcode lengths. It can open a zero-filled gap
 * before the next instruction, adjusting every branch and switch offset so existing jumps still
 * reach their targets. get() returns the current array, which insertGap replaces.
 */
package app.linkage;

/** Steps through the instructions of a method's bytecode, and lets them be changed in place. */
public class CodeReader {
    private byte[] code;
    private int next;

    public CodeReader(byte[] code) {
        this.code = code;
    }

    public byte[] get() {
        return code;
    }

    public boolean hasNext() {
        return next < code.length;
    }

    /** Returns the position of the next instruction and steps past it. */
    public int next() {
        int pos = next;
        // next() relies on instructionLength, so the cursor must sit on an instruction start.
        next = pos + instructionLength(pos);
        return pos;
    }

    /** Makes the instruction at pos the one that next() returns. */
    public void move(int pos) {
        next = pos;
    }

    public int byteAt(int i) {
        return code[i] & 0xff;
    }

    public int shortAt(int i) {
        return ByteReader.readShort(code, i);
    }

    private int intAt(int i) {
        return (shortAt(i) << 16) | shortAt(i + 2);
    }

    public void writeByte(int value, int i) {
        code[i] = (byte) value;
    }

    public void writeShort(int value, int i) {
        ByteReader.writeShort(value, code, i);
    }

    int instructionLength(int pos) {
        int op = byteAt(pos);
        if (op == 170 || op == 171) {
            // Switch operands follow zero to three padding bytes that align them to a multiple of
            // four; an opcode at 5 gives table 8.
            int table = (pos + 4) & ~3;
            // tableswitch holds default, low, high, then high-low+1 offsets; lookupswitch holds
            // default, a pair count, then eight-byte pairs.
            return op == 170 ? table + 12 + 4 * (intAt(table + 8) - intAt(table + 4) + 1) - pos
                    : table + 8 + 8 * intAt(table + 4) - pos;
        }
        if (op == 196) {
            return byteAt(pos + 1) == 132 ? 6 : 4;
        }
        if (op == 16 || op == 18 || op >= 21 && op <= 25 || op >= 54 && op <= 58 || op == 169 || op == 188) {
            return 2;
        }
        if (op == 17 || op == 19 || op == 20 || op == 132 || op >= 153 && op <= 168 || op >= 178 && op <= 184
                || op == 187 || op == 189 || op == 192 || op == 193 || op == 198 || op == 199) {
            return 3;
        }
        if (op == 197) {
            return 4;
        }
        if (op == 185 || op == 186 || op == 200 || op == 201) {
            return 5;
        }
        return 1;
    }

    /**
     * Inserts length zero bytes in front of the instruction that next() would return, and returns
     * the gap's position; next() then returns that instruction at its new place. Branches to it
     * land on the gap.
     */
    public int insertGap(int length) throws AnalysisException {
        int at = next;
        byte[] out = new byte[code.length + length];
        System.arraycopy(code, 0, out, 0, at);
        System.arraycopy(code, at, out, at + length, code.length - at);
        // The walk reads the old array, which is replaced only afterwards, and writes adjusted
        // offsets into the copy at each instruction's shifted position.
        for (int pos = 0; pos < code.length; pos += instructionLength(pos)) {
            int op = byteAt(pos);
            int moved = pos >= at ? pos + length : pos;
            if (op >= 153 && op <= 168 || op == 198 || op == 199) {
                ByteReader.writeShort(offset(pos, (short) shortAt(pos + 1), at, length), out, moved + 1);
            } else if (op == 200 || op == 201) {
                ByteReader.write32bit(offset(pos, intAt(pos + 1), at, length), out, moved + 1);
            } else if (op == 170 || op == 171) {
                // A switch moved by a length that is not a multiple of four would need different
                // padding, so the insert is refused.
                if (pos >= at && length % 4 != 0) {
                    throw new AnalysisException("a switch after the gap would lose its alignment");
                }
                int table = (pos + 4) & ~3;
                int end = pos + instructionLength(pos);
                int shift = moved - pos;
                ByteReader.write32bit(offset(pos, intAt(table), at, length), out, table + shift);
                int step = op == 170 ? 4 : 8;
                // Offsets start at table+12 in both forms: every four bytes in a tableswitch, and
                // the second word of each lookupswitch pair.
                for (int t = table + 12; t < end; t += step) {
                    ByteReader.write32bit(offset(pos, intAt(t), at, length), out, t + shift);
                }
            }
        }
        code = out;
        next = at + length;
        return at;
    }

    private static int offset(int pos, int offset, int at, int length) {
        int target = pos + offset;
        int newPos = pos >= at ? pos + length : pos;
        // Only targets past the gap move, so a jump to at still lands on the gap. With a
        // three-byte gap at 20, a branch at 10 to 30 becomes +23, and a branch at 40 back to 5
        // becomes -38.
        int newTarget = target > at ? target + length : target;
        return newTarget - newPos;
    }
}
