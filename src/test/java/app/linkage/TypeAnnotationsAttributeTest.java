/*
 * Builds one type annotation in a ConstantPool2, then checks that copy re-indexes its pool
 * references into another pool while applying a class rename map, and that rename changes only the
 * matching class descriptor in place.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TypeAnnotationsAttributeTest {
    private static byte[] oneAnnotation(ConstantPool2 pool) {
        int type = pool.addUtf8Info("La/Ann;");
        int member = pool.addUtf8Info("value");
        // Each index is written as a zero high byte followed by its low byte, so these pool
        // indices must stay below 256 for the array to hold them.
        int cls = pool.addUtf8Info("La/B;");
        // one annotation on a local variable (target 0x40, one range), empty type path,
        // one member holding a class value
        return new byte[] {0, 1, 0x40, 0, 1, 0, 0, 0, 5, 0, 1, 0, 0, (byte) type, 0, 1, 0, (byte) member,
                'c', 0, (byte) cls};
    }

    @Test
    void copyRenamesClassesIntoTheNewPool() {
        ConstantPool2 src = new ConstantPool2("t.T", 52);
        TypeAnnotationsAttribute attr = new TypeAnnotationsAttribute(src, TypeAnnotationsAttribute.VISIBLE_NAME, oneAnnotation(src));
        ConstantPool2 dest = new ConstantPool2("t.T", 52);
        // The extra entry shifts indices in dest, so the assertions only pass if copy adds fresh
        // entries to dest rather than reusing the source indices.
        dest.addUtf8Info("padding");
        byte[] out = attr.copy(dest, Map.of("a/B", "c/D")).getData();
        assertEquals("La/Ann;", dest.getUtf8Info(ByteReader.readShort(out, 12)));
        assertEquals("value", dest.getUtf8Info(ByteReader.readShort(out, 16)));
        assertEquals("Lc/D;", dest.getUtf8Info(ByteReader.readShort(out, 19)));
    }

    @Test
    void renameChangesOnlyTheNamedClass() {
        ConstantPool2 pool = new ConstantPool2("t.T", 52);
        TypeAnnotationsAttribute attr = new TypeAnnotationsAttribute(pool, TypeAnnotationsAttribute.VISIBLE_NAME, oneAnnotation(pool));
        attr.rename("a/Ann", "x/Y");
        byte[] out = attr.getData();
        assertEquals("Lx/Y;", pool.getUtf8Info(ByteReader.readShort(out, 12)));
        assertEquals("La/B;", pool.getUtf8Info(ByteReader.readShort(out, 19)));
    }
}
