/*
 * Two insertion-ordered maps keyed by profile id: one caches SyncController2 entries and the other
 * PingTarget handles. Each get-or-create method returns the cached value, or calls the factory
 * once and stores its result. clearAll empties both maps.
 */
package app.linkage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class EntryCache {
   private final Map<Long, SyncController2> entriesByKey;
   private final Map<Long, PingTarget> handlesById;
   
   /**
    * Live view of the handle map's values in insertion order, so it reflects later additions and
    * clearAll.
    */
   public Collection<PingTarget> getHandles() {
      return this.handlesById.values();
   }
   
   public EntryCache() {
      this.handlesById = new LinkedHashMap<>();
      this.entriesByKey = new LinkedHashMap<>();
   }
   
   /**
    * The key is the target profile's id. The factory runs only when no entry is cached
    * under that key.
    */
   public SyncController2 getOrCreate(PingTarget target, Supplier<SyncController2> factory) {
      long key = target.getProfile().getId();
      SyncController2 existing = this.getEntry(key);
      if (existing != null) return existing;
      // If the factory returns null, null is stored, and the next call treats the key as missing
      // and calls the factory again.
      SyncController2 created = factory.get();
      this.entriesByKey.put(key, created);
      return created;
   }
   
   @Nullable
   public SyncController2 getEntry(long key) {
      return this.entriesByKey.get(key);
   }
   
   public void clearAll() {
      this.handlesById.clear();
      this.entriesByKey.clear();
   }
   
   @Nullable
   public PingTarget getHandle(long id) {
      return this.handlesById.get(id);
   }
   
   public PingTarget getOrCreateHandle(long id, Supplier<PingTarget> factory) {
      PingTarget existing = this.getHandle(id);
      if (existing != null) return existing;
      PingTarget created = factory.get();
      // stored under the created handle's own id
      this.handlesById.put(created.getProfile().getId(), created);
      return created;
   }
}
