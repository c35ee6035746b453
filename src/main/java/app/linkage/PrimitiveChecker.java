/*
 * Emits code that stores local slot into the field named by expr, only for int, short, byte, char
 * or boolean descriptors; emitNewWithArgs also pushes a receiver, emitNew does not.
 */
package app.linkage;

/** 原始类型存储器（I/S/B/C/Z 共用) */
class PrimitiveChecker extends AbstractEmitter {
    int slot;

    PrimitiveChecker(int slot) { this.slot = slot; }

    @Override
    void checkType(String desc) throws GenerationException {
        // 仅接受 I/S/B/C/Z 描述符
        switch (desc.charAt(0)) {
            // Only the first character is checked, so "I" passes while "J" or "[I" throws.
            case 'I': case 'S': case 'B': case 'C': case 'Z': break;
            default: throw new GenerationException("type mismatch");
        }
    }

    @Override
    int emitNew(Operand resultOp, String expr, CodeBuilder builder,
                    Context state) throws GenerationException {
        builder.load(this.slot, resultOp);
        builder.putStatic(CodeBuilder.PUTFIELD, expr, TypeDescriptors.descriptorOf(resultOp));
        return 1;
    }

    int size(ConstantPool2 pool, Operand impl_result) {
        return pool.slotSize(this.slot);
    }

    @Override
    int emitNewWithArgs(Operand resultOp, String expr, CodeBuilder builder,
                               Operand[] argOps, Context state) throws GenerationException {
        // Local 0 is pushed first so the receiver sits below the value when the field is written.
        builder.loadLocal(0);
        builder.load(this.slot, resultOp);
        builder.putField(CodeBuilder.PUTFIELD, expr, TypeDescriptors.descriptorOf(resultOp));

        return 2;
    }

}
