/*
 * Builds a map from each block of the given ClassModel to an ElementCollector that has already run
 * collect() on it. This happens on construction. Calling populate again replaces the entries for
 * the same blocks.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class ItemIndex {


    private Map<Block2, ElementCollector> entries = new HashMap<>();

    public Map<Block2, ElementCollector> getEntries() {
        return entries;
    }

    private ClassModel source;

    public ItemIndex(ClassModel source) {
        this.source = source;
        populate();
    }

    public void populate() {
        for (Block2 block : source.blocks) {
            ElementCollector collector = new ElementCollector(block);
            collector.collect();
            entries.put(block, collector);
        }
    }
}
