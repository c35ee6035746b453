package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InputDispatcherTest {
    static class Bind extends IntegerListTask {
        int matched;

        Bind(int key) {
            super(key);
        }

        @Override
        public void onUpdated() {
            matched++;
        }
    }

    @Test
    void keyPostedToTheDispatcherReachesTheBindingItMatches() {
        InputDispatcher input = new InputDispatcher();
        Dispatcher.getInstance().register(input);
        Bind jump = new Bind(57);
        Bind sneak = new Bind(42);
        Bind mouse = new Bind(-99);
        try {
            assertFalse(new KeyEvent(57, true).fire());
            assertEquals(1, jump.matched);
            assertEquals(0, sneak.matched);

            assertTrue(new KeyEvent(57, false).fire());
            assertTrue(new KeyEvent(0, true).fire());
            assertEquals(1, jump.matched);

            assertFalse(new MouseButtonEvent(1, true).fire());
            assertTrue(new MouseButtonEvent(1, false).fire());
            assertEquals(1, mouse.matched);
        } finally {
            Dispatcher.getInstance().unregister(input);
        }
    }
}
