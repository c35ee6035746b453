package app.linkage;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FoldingRowTest {
    @Test
    void openingARowRunsItsTrackerAndClosingItDoesNot() {
        AtomicInteger runs = new AtomicInteger();
        LinePanel row = new LinePanel(runs::incrementAndGet);
        SwitchToggleAction toggle = new SwitchToggleAction(row);
        toggle.run();
        assertTrue(row.isExpanded());
        assertEquals(1, runs.get());
        toggle.run();
        assertFalse(row.isExpanded());
        assertEquals(1, runs.get());
    }
}
