/*
 * Map that holds at most 200 entries, dropping the eldest (least recently used when built in
 * access order) and releasing its PackedSlot index on the owning FontHandle.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCache extends LinkedHashMap {
  final FontHandle owner;

  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    // LinkedHashMap asks this after each insertion; at 201 entries the eldest is evicted, at 200
    // or fewer nothing is.
    if (size() <= 200) {
      return false;
    }

    // Values are cast to PackedSlot, so any other value type fails here at eviction.
    PackedSlot slot = (PackedSlot) eldest.getValue();

    if (slot != null) {
      FontHandle.releaseSlot(this.owner, slot.index);
    }

    return true;
  }

  LruCache(FontHandle owner, int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);

    this.owner = owner;
  }
}
