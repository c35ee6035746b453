package app.linkage;

import java.util.Set;

/** Stand-in for the link to the game's object maps. There is no game here to hold them. */
public class LinkedSetInvoker {
    static Object bindInvoke(LinkedSetInvoker invoker, Object map, Object key) {
        throw new IllegalStateException("no game is running");
    }

    public Set lookupSet(Object map) {
        throw new IllegalStateException("no game is running");
    }
}
