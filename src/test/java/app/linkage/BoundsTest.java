/*
 * Checks Bounds built as x, y, width, height; the box here spans x 10 to 40 and y 20 to 60.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Bounds;
import org.junit.jupiter.api.Test;

class BoundsTest {
    private final Bounds box = new Bounds(10.0, 20.0, 30.0, 40.0);

    @Test
    void aPointOnTheEdgeHitsTheBoxAndOneJustPastItDoesNot() {
        assertTrue(box.contains(10.0, 20.0));
        // The opposite corner (40, 60) counts as inside, so both edges are inclusive.
        assertTrue(box.contains(new IntPair(40, 60)));
        assertFalse(box.contains(40.5, 30.0));
        assertFalse(box.contains(25.0, 19.5));
    }

    @Test
    void boxesThatOnlyTouchDoNotOverlap() {
        // A box starting at x 40 only touches the edge, and that is not an overlap.
        assertFalse(box.overlaps(new Bounds(40.0, 20.0, 10.0, 10.0)));
        assertTrue(box.overlaps(new Bounds(35.0, 55.0, 10.0, 10.0)));
        // The box (35, 55, 10, 10) covers 35 to 45 by 55 to 65, so the shared part is 5 by 5,
        // which is 25.
        assertEquals(25.0, box.intersectionArea(new Bounds(35.0, 55.0, 10.0, 10.0)), 1e-9);
    }

    @Test
    void aLineCrossesTheBoxOnlyWithCornersOnBothSides() {
        // As a*x + b*y + c, the line x - 25 gives -15 at x 10 and 15 at x 40, so the corners fall
        // on both sides.
        assertTrue(box.intersectsVolume(1.0, 0.0, -25.0));
        // With x - 50, every corner gives a negative value.
        assertFalse(box.intersectsVolume(1.0, 0.0, -50.0));
        // With y + 5, every corner gives a positive value.
        assertFalse(box.intersectsVolume(0.0, 1.0, 5.0));
    }
}
