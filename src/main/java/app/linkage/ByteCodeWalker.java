/*
 * Walks a byte array of nested, count-prefixed records and reports each tagged item to hooks that
 * subclasses override. walk starts one block at offset 0. walkHeader instead reads a one-byte
 * block count at offset 0 and walks that many blocks from offset 1. A block holds a count of
 * lookups, a lookup holds a count of pairs, and each pair ends in one tagged instruction, which
 * may itself contain more lookups or instructions. Every step returns the offset just past what it
 * consumed, so the loops pass that position from one item to the next.
 */
package app.linkage;

/**
 * 遍历字节数组中按标签字节嵌套组织的数据
 */
class ByteCodeWalker {
    /**
     * The bytes being walked; every offset passed between the methods indexes into this array.
     */
    byte[] code;

    ByteCodeWalker(byte[] code) {
        this.code = code;
    }

    final void walk() throws Exception {
        walkBlock(0);
    }

    final void walkHeader() throws Exception {
        // Masking with 0xff keeps counts above 127 positive; for example, byte 0xC8 gives 200
        // rather than -56.
        int head = code[0] & 0xff;
        // The offset returned after the last block is discarded, so any trailing bytes are not
        // checked.
        walkEach(head, 1);
    }

    void walkEach(int count, int index) throws Exception {
        for (int i = 0; i < count; i++) {
            index = walkBlock(index);
        }
    }

    final int walkBlock(int i) throws Exception {
        int len = ByteReader.readShort(code, i);

        // The two-byte count sits at i, so the first lookup starts two bytes later.
        return walkRepeat(i + 2, len);
    }

    int walkRepeat(int position, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            position = walkLookup(position);
        }

        return position;
    }

    final int walkLookup(int position) throws Exception {
        int checkIndex = ByteReader.readShort(code, position);

        int value = ByteReader.readShort(code, position + 2);

        // The first short is passed as type, which this class's walkTimes ignores, and the second
        // short is the pair count. A lookup at 20 with count 3 therefore reads pairs starting at
        // 24.
        return walkTimes(position + 4, checkIndex, value);
    }

    int walkTimes(int target, int type, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            target = walkPair(target);
        }

        return target;
    }

    final int walkPair(int position) throws Exception {
        int nextOpcode = ByteReader.readShort(code, position);

        // The pair's leading short is handed on as branch, which the default walkFrom does not
        // use.
        return walkFrom(position + 2, nextOpcode);
    }

    int walkFrom(int position, int branch) throws Exception {
        return walkInstruction(position);
    }

    final int walkInstruction(int position) throws Exception {
        int thisOpcode = code[position] & 0xff;

        // 按标签字节分派：101、99、64、91 各自处理，其余标签带一个两字节操作数
        if (thisOpcode == 101) {
            int one = ByteReader.readShort(code, position + 1);

            int two = ByteReader.readShort(code, position + 3);

            onInvoke(position, one, two);

            // Tag 101 takes five bytes, the tag plus two shorts; at position 10 the next item
            // starts at 15.
            return position + 5;
        } else if (thisOpcode == 99) {
            int value = ByteReader.readShort(code, position + 1);

            onIndex(position, value);

            return position + 3;
        } else if (thisOpcode == 64) {
            // Tag 64 recurses into a full lookup, so nesting depth is bounded only by the data.
            return walkTarget(position + 1);
        } else if (thisOpcode == 91) {
            int size = ByteReader.readShort(code, position + 1);

            // Tag 91 is followed by an instruction count, and those instructions are walked back
            // to back.
            return walkMany(position + 3, size);
        } else {
            int value = ByteReader.readShort(code, position + 1);

            // Any other tag is reported with its operand and assumed to take exactly three bytes.
            onOperand(thisOpcode, value);

            return position + 3;
        }
    }

    int walkTarget(int position) throws Exception {
        return walkLookup(position);
    }

    int walkMany(int position, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            position = walkInstruction(position);
        }

        return position;
    }

    void onIndex(int opcodePosition, int operand) throws Exception {
    }

    void onInvoke(int opcodePosition, int first, int second) throws Exception {
    }

    void onOperand(int opcode, int operand) throws Exception {
    }
}
