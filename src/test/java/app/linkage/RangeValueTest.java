/*
 * Checks that the two ends of a range value stay inside the bounds, snap to the step and cannot
 * pass each other.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RangeValueTest {
    private static RangeValue range() {
        // The calls below fit bounds 0 to 10, a low end of 2, a high end of 5 and a step of 0.5.
        return RangeValue.create(null, "range", "0.0", "", 0.0, 2.0, 5.0, 10.0, 0.5);
    }

    @Test
    void endsThatCrossStopOneStepFromTheOtherEnd() {
        RangeValue range = range();
        range.setLow(7.0);
        // The high end is 5, so a low of 7 stops one step below it, at 4.5; a high of 1 then stops
        // one step above that low, at 5.
        assertEquals(4.5, range.getLow(), 1e-9);
        range.setHigh(1.0);
        assertEquals(5.0, range.getHigh(), 1e-9);
    }

    @Test
    void endsStayInsideTheBoundsAndSnapToTheStep() {
        RangeValue range = range();
        range.setLow(-3.0);
        range.setHigh(12.0);
        assertEquals(0.0, range.getLow(), 1e-9);
        assertEquals(10.0, range.getHigh(), 1e-9);
        range.setLow(1.3);
        // 1.3 is nearer to 1.5 than to 1.0, so it snaps up.
        assertEquals(1.5, range.getLow(), 1e-9);
    }
}
