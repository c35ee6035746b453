package app.linkage;

import org.junit.jupiter.api.Test;

import java.util.LinkedList;
import java.util.Queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CpsOverlayTest {
    @Test
    void eachButtonCountsItsOwnClicksOfTheLastSecond() {
        CpsOverlay overlay = new CpsOverlay();
        overlay.recordClick(0);
        overlay.recordClick(0);
        overlay.recordClick(1);
        overlay.recordClick(2);
        assertEquals(2, overlay.getCount(0));
        assertEquals(1, overlay.getCount(1));
        assertEquals(0, overlay.getCount(2));
    }

    @Test
    void clicksWhoseSecondHasPassedAreDropped() {
        Queue<Long> clicks = new LinkedList<>();
        long now = System.currentTimeMillis();
        clicks.add(now - 5);
        clicks.add(now + 1000);
        assertEquals(1, new CpsOverlay().pruneAndCount(clicks));
        assertEquals(1, clicks.size());
    }
}
