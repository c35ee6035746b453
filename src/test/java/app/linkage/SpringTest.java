/*
 * Checks that a spring built from a duration, a start and an end value rests until started,
 * reaches the end over its duration, turns back from its current value when reversed, and jumps at
 * once with zero duration, finish or snapBackward.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringTest {
    @Test
    void restsAtStartUntilPlayedThenReachesEndOverItsDuration() {
        Spring spring = new Spring(20.0, 7.0, 8.0);
        // Before start, stepping 100 leaves the value at its start, 7.
        spring.step(100.0);
        assertEquals(7.0, spring.getValue(), 1e-3);
        spring.start();
        spring.step(10.0);
        // Half the duration of 20 gives the midpoint of 7 and 8, so 7.5.
        assertEquals(7.5, spring.getValue(), 1e-3);
        spring.step(100.0);
        assertEquals(8.0, spring.getValue(), 1e-3);
        // Stepping far past the duration stops at the end, 8, and reports done and settled.
        assertTrue(spring.isDone());
        assertTrue(spring.isSettled());
    }

    @Test
    void reverseTurnsBackFromWhereTheValueIs() {
        Spring spring = new Spring(100.0, 0.0, 100.0);
        spring.reverse();
        // Reversing an unstarted spring sets it moving forward.
        assertTrue(spring.isForward());
        spring.step(75.0);
        // Reversing turns back from where the value is, so 25 more lands at 50 instead of
        // restarting from an end.
        spring.reverse();
        spring.step(25.0);
        assertEquals(50.0, spring.getValue(), 1e-3);
        spring.step(500.0);
        assertEquals(0.0, spring.getValue(), 1e-3);
        // Back at the start value 0, the spring does not report done.
        assertFalse(spring.isDone());
    }

    @Test
    void zeroDurationAndFinishJumpToTheTarget() {
        Spring instant = new Spring(0.0, 3.0, 9.0);
        instant.start();
        // With a zero duration even a step of 0 reaches the end, 9.
        instant.step(0.0);
        assertEquals(9.0, instant.getValue(), 1e-3);

        Spring spring = new Spring(1000.0, 0.0, 4.0);
        spring.start();
        // finish jumps to the end at once, and snapBackward jumps to the start and leaves the
        // spring moving backward.
        spring.finish();
        assertEquals(4.0, spring.getValue(), 1e-3);
        spring.snapBackward();
        assertEquals(0.0, spring.getValue(), 1e-3);
        assertFalse(spring.isForward());
    }
}
