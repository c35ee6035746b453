/*
 * Entity pairing a long id with a name that may be null, both fixed at construction, so callers of
 * getName must handle null.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class NamedLong extends BaseEntity {
   private final long id;
   @Nullable
   private final String name;
   
   public long getId() {
      return this.id;
   }
   
   public NamedLong(Scheduler scheduler, long id, @Nullable String name) {
      super(scheduler);
      this.id = id;
      this.name = name;
   }
   
   @Nullable
   public String getName() {
      return this.name;
   }
}
