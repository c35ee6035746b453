package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DispatcherTest {
    static class Ping extends BaseEvent {
        private static final UsageCounter listeners = new UsageCounter();

        static UsageCounter getEventListeners() {
            return listeners;
        }

        @Override
        public UsageCounter getListeners() {
            return listeners;
        }
    }

    static class Pong extends Ping {
    }

    public static class Probe extends Module {
        final List<String> calls = new ArrayList<>();

        Probe() {
            super("probe", 0, null);
        }

        @MethodHint(mode = Priority.LOW)
        public void late(Ping ping) {
            calls.add("low");
        }

        @MethodHint(mode = Priority.HIGHEST)
        public void early(Ping ping) {
            calls.add("highest");
            ping.setCanceled(true);
        }

        @MethodHint(enabled = true)
        public void skipsCanceled(Ping ping) {
            calls.add("normal");
        }
    }

    @Test
    void enabledModuleReceivesPostedEventsInPriorityOrder() {
        Probe probe = new Probe();
        new Ping().fire();
        assertTrue(probe.calls.isEmpty());

        probe.setEnabled(true);
        assertFalse(new Ping().fire());
        assertEquals(List.of("highest", "low"), probe.calls);
        assertTrue(Ping.getEventListeners().isActive());

        probe.setEnabled(false);
        new Ping().fire();
        assertEquals(2, probe.calls.size());
        assertFalse(Ping.getEventListeners().isActive());
    }

    @Test
    void eventsAreDeliveredByTheirExactClass() {
        Probe probe = new Probe();
        probe.setEnabled(true);
        try {
            assertTrue(new Pong().fire());
            assertTrue(probe.calls.isEmpty());
        } finally {
            probe.setEnabled(false);
        }
    }

    @Test
    void predicatesPassedAtRegistrationFilterEvents() {
        Probe probe = new Probe();
        boolean[] open = {false};
        Dispatcher.getInstance().register(probe, e -> open[0]);
        try {
            new Ping().fire();
            assertTrue(probe.calls.isEmpty());
            open[0] = true;
            new Ping().fire();
            assertEquals(List.of("highest", "low"), probe.calls);
        } finally {
            assertTrue(Dispatcher.getInstance().unregister(probe));
        }
        assertFalse(Dispatcher.getInstance().unregister(probe));
    }
}
