package app.linkage;

/**
 * One link of a chain of rewriters. A rewriter built on a next one changes instructions of
 * existing code; one built on a {@link MethodContext} is asked by it to emit each return.
 */
public class InstructionRewriter {
    InstructionRewriter next;

    public InstructionRewriter(InstructionRewriter next) {
        this.next = next;
    }

    protected InstructionRewriter(MethodContext context) {
        this.next = context.returnRewriters;
        context.returnRewriters = this;
    }

    public InstructionRewriter getNext() {
        return next;
    }

    /** Rewrites the instruction at i and returns the position to go on from. */
    public int rewriteInstruction(Operand owner, int i, CodeReader reader, ConstantPool2 pool) throws AnalysisException {
        return i;
    }

    /** Emits the return of the given opcode in its own way; false leaves it to the next one. */
    protected boolean emitReturn(CodeBuilder builder, int opcode) {
        return false;
    }
}
