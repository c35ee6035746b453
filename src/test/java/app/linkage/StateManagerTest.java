/*
 * Checks that a state manager switches states on the next tick, calls leave and enter in that
 * order, drops key input while a switch is pending, holds a fading switch until the fade time has
 * passed, and refuses unknown ids. Each Recorder state writes its calls into the shared log, which
 * the tests compare with the order expected.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StateManagerTest {
    /**
     * Shared by both states, so a single list shows the order of every transition and key call.
     */
    private final List<String> log = new ArrayList<>();
    private final Bounds3 bounds = new Bounds3(800, 600, new InputState());
    /**
     * init registers states 1 and 2, and the first handle call enters state 1, as the logs show.
     */
    private final AbstractStateManager manager = new AbstractStateManager("test") {
        @Override
        public void init(Bounds3 context) {
            addState(new Recorder(1));
            addState(new Recorder(2));
        }
    };

    /**
     * Logs enter, leave and key calls with its id and reports that id as its state id.
     */
    private class Recorder extends TargetListener {
        private final int id;

        Recorder(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void enter(Bounds3 b, AbstractStateManager m) {
            log.add("enter" + id);
        }

        @Override
        public void leave(Bounds3 b, AbstractStateManager m) {
            log.add("leave" + id);
        }

        @Override
        public void onKey(int keyCode, char c) {
            log.add("key" + id);
        }
    }

    @Test
    void aSwitchLeavesAndEntersOnTheNextTickAndDropsInputUntilThen() throws BaseException {
        manager.handle(bounds);
        manager.changeState(2);
        // This key arrives while the switch is pending and is never logged.
        manager.onKey(30, 'a');
        // The tick performs leave1 then enter2, and only after it does a key reach state 2.
        manager.handle(bounds, 16);
        manager.onKey(30, 'a');
        assertEquals(List.of("enter1", "leave1", "enter2", "key2"), log);
        assertEquals(2, manager.getCurrentStateId());
    }

    @Test
    void aFadeHoldsTheSwitchUntilItsTimeHasPassed() throws BaseException {
        manager.handle(bounds);
        // With a fade of 100, the first 60 keeps state 1 current, and the second 60 brings the
        // total to 120 and the switch happens.
        manager.setStateById(2, new TimedDecay(Color2.BLACK, 100), null);
        manager.handle(bounds, 60);
        assertEquals(1, manager.getCurrentStateId());
        manager.handle(bounds, 60);
        assertEquals(2, manager.getCurrentStateId());
    }

    @Test
    void anUnknownStateIdIsRefused() throws BaseException {
        manager.handle(bounds);
        // Only ids 1 and 2 are registered, so 9 makes changeState throw.
        assertThrows(RuntimeException.class, () -> manager.changeState(9));
    }
}
