/*
 * Checks that a PropertyCache reads an entity's height and held item once and keeps them until it
 * is bound to another entity, while an empty held item is fetched again on each call.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PropertyCacheTest {
    /**
     * A stack counts as empty when it wraps no handle.
     */
    static class Stack extends ValueHandle {
        Stack(boolean empty) {
            super(empty ? null : new Object());
        }

        @Override
        public boolean isEmptyValue() {
            return handle == null;
        }
    }

    static class Mob extends ViewFloats {
        final float height;
        final ValueHandle held;
        int heightReads;
        int heldReads;

        Mob(float height, ValueHandle held) {
            super(new Object());
            this.height = height;
            this.held = held;
        }

        @Override
        public boolean isInstanceOf(Class<?> kind) {
            return false;
        }

        @Override
        public float getHeight() {
            heightReads++;
            return height;
        }

        @Override
        public ValueHandle getHeldItem() {
            heldReads++;
            return held;
        }
    }

    @Test
    void valuesAreReadOnceUntilTheCacheIsBoundToAnotherEntity() {
        Mob first = new Mob(1.8f, new Stack(false));
        Mob second = new Mob(0.9f, new Stack(false));
        // The first argument is the index the cache reports, checked at the end to stay 7 after a
        // rebind.
        PropertyCache cache = new PropertyCache(7, first, new LocalPlayer(null));
        assertEquals(1.8f, cache.getSize());
        assertEquals(1.8f, cache.getSize());
        assertSame(first.held, cache.getPrimary());
        cache.getPrimary();
        // Two calls to each getter made one read each, so the second calls came from the cache.
        assertEquals(1, first.heightReads);
        assertEquals(1, first.heldReads);

        // Binding to another entity drops the cached values, so the next calls return the second
        // entity's height and item.
        cache.bind(second, new LocalPlayer(null));
        assertEquals(0.9f, cache.getSize());
        assertSame(second.held, cache.getPrimary());
        assertEquals(7, cache.getIndex());
    }

    @Test
    void anAbsentHeldItemIsAskedForAgain() {
        Mob mob = new Mob(1.0f, new Stack(true));
        PropertyCache cache = new PropertyCache(0, mob, new LocalPlayer(null));
        // An empty held item gives null and is not kept, so the second call reads the item again,
        // two reads in all.
        assertNull(cache.getPrimary());
        assertNull(cache.getPrimary());
        assertEquals(2, mob.heldReads);
    }
}
