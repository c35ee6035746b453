package app.linkage;

/** 原始类型存储器（I/S/B/C/Z 共用) */
class PrimitiveChecker extends AbstractEmitter {
    int slot;

    PrimitiveChecker(int slot) { this.slot = slot; }

    @Override
    void checkDescriptor(String desc) throws CheckedFault {
        // 仅接受 I/S/B/C/Z 描述符
        switch (desc.charAt(0)) {
            case 'I': case 'S': case 'B': case 'C': case 'Z': break;
            default: throw new CheckedFault("type mismatch");
        }
    }

    @Override
    int emitStore(Operand resultOp, String expr, CodeBuilder builder,
                    Context state) throws CheckedFault {
        builder.load(this.slot, resultOp);
        builder.putStatic(CodeBuilder.PUTFIELD, expr, TypeDescriptors.descriptorOf(resultOp));
        return 1;
    }

    @Override
    int size(ConstantPool2 pool, Operand impl_result) {
        return pool.slotSize(this.slot);
    }

    @Override
    int emitStoreArray(Operand resultOp, String expr, CodeBuilder builder,
                               Operand[] argOps, Context state) throws CheckedFault {
        builder.loadLocal(0);
        builder.load(this.slot, resultOp);
        builder.putField(CodeBuilder.PUTFIELD, expr, TypeDescriptors.descriptorOf(resultOp));

        return 2;
    }

}
