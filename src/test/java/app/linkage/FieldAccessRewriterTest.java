package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FieldAccessRewriterTest {
    static class Holder {
        int count;
        static int total;
    }

    static class SubHolder extends Holder {
    }

    private static void assertAccessorCall(ConstantPool2 cp, byte[] code, int at) {
        assertEquals(184, code[at] & 0xff);
        int ref = ByteReader.readShort(code, at + 1);
        assertEquals("acc.Accessors", cp.classNameAt(ref));
        assertEquals("(Ljava/lang/Object;)I", cp.typeAt(ref));
    }

    @Test
    void readThroughASubclassBecomesAnAccessorCall() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        Operand holder = pool.get(Holder.class.getName());
        FieldAccessRewriter rewriter = new FieldAccessRewriter(null, holder.getField("count"), "acc.Accessors", "readCount");
        ConstantPool2 cp = new ConstantPool2("t.T", 52);
        int ref = cp.addFieldref(cp.addClassInfo(SubHolder.class.getName()), "count", "I");
        int other = cp.addFieldref(cp.addClassInfo(SubHolder.class.getName()), "other", "I");
        CodeReader reader = new CodeReader(new byte[] {42, (byte) 180, 0, (byte) ref, 42, (byte) 180, 0, (byte) other});
        assertEquals(1, rewriter.rewriteInstruction(holder, 1, reader, cp));
        assertEquals(5, rewriter.rewriteInstruction(holder, 5, reader, cp));
        assertAccessorCall(cp, reader.get(), 1);
        assertEquals(180, reader.byteAt(5));
    }

    @Test
    void staticReadGetsANullArgumentAndBranchesLandOnIt() throws Exception {
        Operand holder = ClassPool.getDefault().get(Holder.class.getName());
        FieldAccessRewriter rewriter = new FieldAccessRewriter(null, holder.getField("total"), "acc.Accessors", "readTotal");
        ConstantPool2 cp = new ConstantPool2("t.T", 52);
        int ref = cp.addFieldref(cp.addClassInfo(Holder.class.getName()), "total", "I");
        CodeReader reader = new CodeReader(new byte[] {(byte) 167, 0, 3, (byte) 178, 0, (byte) ref, (byte) 172});
        assertEquals(4, rewriter.rewriteInstruction(holder, 3, reader, cp));
        byte[] code = reader.get();
        assertArrayEquals(new byte[] {(byte) 167, 0, 3, 1}, java.util.Arrays.copyOf(code, 4));
        assertAccessorCall(cp, code, 4);
        assertEquals(172, code[7] & 0xff);
    }
}
