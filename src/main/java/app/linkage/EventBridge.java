/*
 * Holds one shared list of player states and finds an entry by UUID.
 */
package app.linkage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBridge implements Bindings {
    public static final EventBridge instance = new EventBridge();

    /**
     * CopyOnWriteArrayList lets lookup iterate while the list is changed elsewhere, without
     * ConcurrentModificationException.
     */
    private final List<PlayerState> bindings = new CopyOnWriteArrayList<>();

    /** The friends that are in the same game as the player. */
    public List<PlayerState> getBindings() {
        return bindings;
    }

    /**
     * Scans in order and returns the first match, or null; a null uuid throws only when the list
     * is non-empty.
     */
    public PlayerState lookup(UUID uuid) {
        for (PlayerState state : bindings) {
            if (uuid.equals(state.getTarget().getUuid())) {
                return state;
            }
        }
        return null;
    }
}
