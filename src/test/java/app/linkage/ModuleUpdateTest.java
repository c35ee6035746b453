/*
 * Checks that a module's repeated update work, scheduled with setTickRate, does not run while the
 * module is disabled, starts once it is enabled and stops again after it is disabled.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ModuleUpdateTest {
    @Test
    void theRepeatedWorkRunsOnlyWhileTheModuleIsEnabled() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        // The latch needs two counts, so the await below passes only after the work has run at
        // least twice.
        CountDownLatch ran = new CountDownLatch(2);
        Module module = new Module("Scan", 0, null) {
            @Override
            public void updatePositions() {
                runs.incrementAndGet();
                ran.countDown();
            }
        };
        module.setTickRate(5L, true);
        Thread.sleep(50L);
        assertEquals(0, runs.get());

        module.setEnabled(true);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        module.setEnabled(false);
        // This pause lets a run already in progress finish, so the count taken next should stay
        // fixed if the work has really stopped.
        Thread.sleep(30L);
        int stopped = runs.get();
        Thread.sleep(50L);
        assertEquals(stopped, runs.get());
    }
}
