package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConstantPool2Test {
    @Test
    void addsEqualEntriesOnceAndGivesLongsTwoSlots() throws Exception {
        ConstantPool2 pool = new ConstantPool2("t.T", 52);
        int cls = pool.addClassInfo("a.b.C");
        assertEquals(cls, pool.addClassInfo("a/b/C"));
        assertEquals("a.b.C", pool.getClassInfo(cls));
        assertNotEquals(pool.addInteger(1), pool.addInteger(2));
        int wide = pool.addLong(7L);
        assertEquals(2, pool.slotSize(wide));
        assertEquals(wide + 2, pool.addFloat(1f));
        assertEquals(7L, pool.getLong(wide));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pool.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(pool.getSize(), in.readUnsignedShort());
        assertEquals(1, in.readByte());
        assertEquals("t/T", in.readUTF());
        assertEquals(7, in.readByte());
        assertEquals(1, in.readUnsignedShort());
    }

    @Test
    void copiesAMethodRefIntoAnotherPoolRenamingItsClasses() {
        ConstantPool2 src = new ConstantPool2("t.T", 52);
        int ref = src.addMethodref(src.addClassInfo("a.B"), "run", "(La/B;I)V");
        ConstantPool2 dest = new ConstantPool2("t.T", 52);
        int copy = src.copyEntry(ref, dest, Map.of("a/B", "c.D"));
        assertEquals("c.D", dest.classNameAt(copy));
        assertEquals("run", dest.nameAt(copy));
        assertEquals("(Lc/D;I)V", dest.typeAt(copy));
    }
}
