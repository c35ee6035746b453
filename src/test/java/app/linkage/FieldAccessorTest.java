package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FieldAccessorTest {
    static class Holder {
        private int count = 3;
        private final String name = "fixed";
    }

    static class Child extends Holder {
    }

    @Test
    void bindsAFieldByNameAndReadsAndWritesThroughTheBridge() {
        FieldAccessor accessor = new FieldAccessor(Child.class, "count", false, false, false, "I");
        Child child = new Child();
        assertEquals(3, accessor.getInt(child));
        accessor.setInt(child, 9);
        assertEquals(9, accessor.getInt(child));
        assertEquals("count", accessor.getFieldName());
    }

    @Test
    void aMissingFieldMarksTheAccessorFailed() {
        FieldAccessor accessor = new FieldAccessor(Holder.class, "absent", false, false, false, "I");
        assertTrue(accessor.isFailed());
        assertThrows(IllegalStateException.class, () -> accessor.getInt(new Holder()));
    }

    @Test
    void aFinalFieldIsNotWritten() {
        FieldAccessor accessor = new FieldAccessor(Holder.class, "name", false, true, false, "Ljava/lang/String;");
        Holder holder = new Holder();
        assertThrows(IllegalStateException.class, () -> accessor.setObject(holder, "other"));
        assertEquals("fixed", accessor.getObject(holder));
    }
}
