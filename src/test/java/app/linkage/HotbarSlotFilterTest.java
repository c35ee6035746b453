package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HotbarSlotFilterTest {
    static class Kind extends ClassFilter2 {
        final int id;

        Kind(int id) {
            super(new Object());
            this.id = id;
        }

        @Override public int getId() { return id; }
        @Override public boolean isOf(Class<?> kind) { return false; }
    }

    static class Stack extends ValueHandle {
        final int id;
        final int level;

        Stack(int id, int level) {
            super(new Object());
            this.id = id;
            this.level = level;
        }

        @Override public boolean isEmptyValue() { return false; }
        @Override public ClassFilter2 getType() { return new Kind(id); }
        @Override public int getFlags() { return level; }
    }

    @Test
    void aSlotTakesStacksOfItsItemAtItsLevel() {
        StateCodec slot = new StateCodec(5).setLevel(2);
        assertTrue(slot.matchesEnvelope(new Stack(5, 2)));
        assertFalse(slot.matchesEnvelope(new Stack(6, 2)));
        assertFalse(slot.matchesEnvelope(new Stack(5, 3)));
    }
}
