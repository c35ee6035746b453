/*
 * Abstract entity base that adds a FriendRequest callback to its scheduler context. A class-wide
 * int timeout is read and written through static accessors. fallbackTimeout maps a timeout of 0 to
 * 64 and any other value to 0; for example, a timeout of 5 gives 0.
 */
package app.linkage;

public abstract class TimeoutHolder extends BaseEntity {
   private static int timeout;
   private final FriendRequest callback;
   
   public static int getTimeout() {
      return timeout;
   }
   
   public static int fallbackTimeout() {
      if (getTimeout() == 0) return 64;
      return 0;
   }
   
   public static void setTimeout(int value) {
      timeout = value;
   }
   
   public FriendRequest getCallback() {
      return this.callback;
   }
   
   public TimeoutHolder(Scheduler scheduler, FriendRequest callback) {
      super(scheduler);
      this.callback = callback;
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   static {
      if (fallbackTimeout() == 0) setTimeout(110);
   }
}
