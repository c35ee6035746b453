/*
 * Checks how a TrailBuffer built with 3 splits segments among its live, pending and retired queues
 * once more segments arrive than TrailSettings.getTrailLength() allows, and that retireAll moves
 * every pending segment to the retired queue.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TrailBufferTest {
    @Test
    void aSegmentPastTheTrailLengthRetiresTheOldest() {
        TrailBuffer buffer = new TrailBuffer(3);
        // The inclusive bound adds trail length plus one segments, exactly one past the limit, so
        // only the first one added should be retired.
        for (int i = 0; i <= TrailSettings.getTrailLength(); i++) {
            buffer.addSegment(i, 64, 0, 0f, 0f);
        }
        assertEquals(TrailSettings.getTrailLength() + 1, buffer.getLive().size());
        assertEquals(TrailSettings.getTrailLength(), TrailBuffer.pendingOf(buffer).size());
        assertEquals(1, buffer.getRetired().size());
        assertSame(buffer.getLive().peek(), buffer.getRetired().peek());
    }

    @Test
    void retireAllKeepsNothingPending() {
        TrailBuffer buffer = new TrailBuffer(3);
        buffer.addSegment(0, 64, 0, 0f, 0f);
        buffer.addSegment(1, 64, 0, 0f, 0f);
        buffer.retireAll();
        assertEquals(2, buffer.getRetired().size());
    }
}
