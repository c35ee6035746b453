package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FieldAccessorTest {

    static class Holder {
        short count;
    }

    @BeforeAll
    static void gameVersion() {
        Config3.cachedValue = 13;
        if (AppController.current == null) new AppController();
    }

    @Test
    void bindsAFieldOfAPlainClassByNameAndDescriptor() {
        FieldAccessor accessor = new FieldAccessor(Holder.class, "count", false, false, false, "S");
        Holder holder = new Holder();

        accessor.setShort(holder, (short) 7);

        assertEquals(7, holder.count);
        assertEquals(7, accessor.getShort(holder));
        assertFalse(accessor.isFailed());
    }

    @Test
    void aNameTheClassDoesNotHoldMarksTheAccessorFailed() {
        FieldAccessor accessor = new FieldAccessor(Holder.class, "missing", false, false, false, "S");

        assertTrue(accessor.isFailed());
    }
}
