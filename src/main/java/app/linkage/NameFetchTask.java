/*
 * When fired, resolves a display name for a source object through SourceAccessor and NameResolver
 * and keeps the result. The static running flag is shared by all instances. A fire while it is
 * true clears it and returns false without resolving; otherwise it sets the flag, resolves and
 * returns true, leaving the flag set.
 */
package app.linkage;

public class NameFetchTask implements Action {
   public static boolean running;
   private final Object source;
   private NamedRef result;
   @Override
   public boolean fire() {
      if (running) {
         running = false;
         return false;
      } else {
         SourceAccessor accessor = new SourceAccessor(this.source);
         running = true;
         this.result = new NamedRef(accessor.getDisplayName());
         // The result is first seeded with the accessor's display name, then replaced by the
         // resolver's output.
         NameResolver resolver = new NameResolver(accessor, this.result);
         resolver.fire();
         this.result = resolver.getDisplayName();
         return true;
      }
   }
   public Object getRawDisplayName() {
      // result is null until a successful fire, so calling this earlier throws
      // NullPointerException.
      return this.result.getRaw();
   }
   public NamedRef getDisplayName() {
      return this.result;
   }
   public NameFetchTask(Object source) {
      this.source = source;
   }
   static {
      running = false;
   }
}
