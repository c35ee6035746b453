/*
 * Checks that attaching a return rewriter to a method context changes how later returns are
 * emitted: returns with a value store it and jump to a shared exit, a plain return only jumps, and
 * a return emitted before the rewriter existed stays one byte.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ReturnInstructionRewriterTest {
    @Test
    void returnsStoreTheirValueAndJumpToTheSharedExit() {
        MethodContext context = new MethodContext();
        CodeBuilder builder = new CodeBuilder(new ConstantPool2("t.T", 52), 1, 6);
        context.emitReturn(builder, 176);
        // Constructing the rewriter is enough to change later emitReturn calls, so the object is
        // not kept.
        new ReturnInstructionRewriter(context, new int[] {100, 5});
        context.emitReturn(builder, 172);
        context.emitReturn(builder, 177);
        // The jumps start at positions 3 and 6 and carry 99 and 96, both sums giving 102, the same
        // exit.
        assertArrayEquals(new byte[] {(byte) 176, 54, 5, (byte) 167, 0, 99, (byte) 167, 0, 96}, builder.toBytes());
    }
}
