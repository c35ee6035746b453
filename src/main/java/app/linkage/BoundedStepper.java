/*
 * Adds a fixed offset to 16-bit values stored in a code byte array, but only to values that lie at
 * or past a limit. Both hooks write through ByteReader.writeShort into the inherited code array.
 * walkCode then hands control to the parent walker.
 */
package app.linkage;

class BoundedStepper extends BytecodeWalker {

    private int offset;
    private boolean reversed;
    private int limit;

    private static HookException rethrow(HookException exception) {
        return exception;
    }

    @Override
    public int walkCode(int dispatch, int opcodeSize, int limit) {
        try {
            try {
                // The limit is inclusive when reversed and exclusive otherwise. With limit 10 and
                // offset 3, a value of 10 becomes 13 only when reversed, while 11 becomes 14
                // either way.
                if (reversed) {
                    if (this.limit <= opcodeSize)
                        ByteReader.writeShort(opcodeSize + offset, code, dispatch - 4);
                } else if (this.limit < opcodeSize)
                    ByteReader.writeShort(opcodeSize + offset, code, dispatch - 4);
            }
            catch (HookException hookException) {
                throw rethrow(hookException);
            }
        }
        catch (HookException hookException) {
            throw rethrow(hookException);
        }
        return super.walkCode(dispatch, opcodeSize, limit);
    }

    @Override
    public void visitStringRef(int cpIndex, int start) {
        // The boundary is always inclusive here, whatever reversed is set to. The rewritten short
        // sits one byte after cpIndex.
        if (limit <= start)
            ByteReader.writeShort(start + offset, code, cpIndex + 1);
    }

    public BoundedStepper(Context5 context, int limit, int offset, boolean reversed) {
        super(context);
        this.limit = limit;
        this.offset = offset;
        this.reversed = reversed;
    }
}
