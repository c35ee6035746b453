/*
 * Rewrites a return instruction into a store of the returned value into local slot localIndex,
 * followed by a jump to branchOffset. data supplies these as data[0] and data[1].
 */
package app.linkage;

class ReturnInstructionRewriter extends InstructionRewriter {
    int branchOffset;
    int localIndex;

    private static RuntimeException rethrow(RuntimeException m) {
        return m;
    }

    ReturnInstructionRewriter(MethodContext context, int[] data) {
        super(context);
        this.branchOffset = data[0];
        this.localIndex = data[1];
    }

    @Override
    protected boolean emitReturn(CodeBuilder builder, int opcode) {
        try {
            // Opcodes 172 to 177 select the store of matching width; 177 carries no value and
            // stores nothing, and any other opcode throws.
            switch(opcode) {
                case 172:
                    builder.storeInt(localIndex);
                    break;
                case 173:
                    builder.storeLong(localIndex);
                    break;
                case 174:
                    builder.storeFloat(localIndex);
                    break;
                case 175:
                    builder.storeDouble(localIndex);
                    break;
                case 176:
                    builder.storeReference(localIndex);
                    break;
                case 177:
                    break;
                default:
                    throw new RuntimeException("fatal");
            }
        } catch(RuntimeException re) {
            throw rethrow(re);
        }
        builder.insn(167);
        // The offset is relative to the current position: target 40 with currentOffset 20 writes
        // 23.
        builder.emitShort(branchOffset - builder.currentOffset() + 3);
        return true;
    }
}
