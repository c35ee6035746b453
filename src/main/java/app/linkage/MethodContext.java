package app.linkage;

/** The state kept while the code of one method is generated: the rewriters of its returns. */
public class MethodContext {
    InstructionRewriter returnRewriters;

    /** Emits a return of opcode, through the latest rewriter that takes it, else as it is. */
    public void emitReturn(CodeBuilder builder, int opcode) {
        for (InstructionRewriter r = returnRewriters; r != null; r = r.next) {
            if (r.emitReturn(builder, opcode)) {
                return;
            }
        }
        builder.insn(opcode);
    }
}
