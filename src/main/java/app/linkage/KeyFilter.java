/*
 * Predicate that takes key code l, broadcasts it when it is one of four navigation keys, then sets
 * a runtime flag at the clamped position and reports whether the runtime is flagged.
 */
package app.linkage;

import java.util.HashSet;
import java.util.Set;

public class KeyFilter implements LongPairPredicate {
    private final Set<Integer> keys = new HashSet<Integer>();

    public KeyFilter() {
        keys.add(37); // left
        keys.add(39); // right
        keys.add(36); // home
        keys.add(35); // end
    }

    @Override
    public boolean test(long l, long l1) {
        // The mapped char is computed for every key but used only for the codes held in keys.
        int mapped = Constants.mapKey((int) l, 2);
        try {
            if (keys.contains((int) l)) {
                KeyEventBroadcaster.broadcastKey((char) mapped, (int) l);
            }
        } catch (RenderException e) {
            throw unwrap(e);
        }
        // The flag is set for every input, navigation key or not, and the result reflects the
        // runtime state after that write.
        int clamped = Clamp.clamp((int) l, (int) l1);
        Runtime runtime = Registry2.getInstance().getRuntime();
        runtime.setFlag(clamped, true);
        return runtime.isFlagged();
    }

    private static RenderException unwrap(RenderException e) { return e; }
}
