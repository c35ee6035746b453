/*
 * Base for entities that keep the Scheduler context given at construction; onAttach posts the
 * entity itself to the shared EventDispatcher instance. A class-wide initialized flag is also
 * kept.
 */
package app.linkage;

public abstract class BaseEntity {
   private static boolean initialized;
   private final Scheduler context;
   
   public static boolean isInitialized() {
      return initialized;
   }
   
   public void onAttach() {
      EventDispatcher.instance.post(this);
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   public Scheduler getContext() {
      return this.context;
   }
   
   public static void setInitialized(boolean value) {
      initialized = value;
   }
   
   public BaseEntity(Scheduler context) {
      this.context = context;
   }
   
   public static boolean checkInitialized() {
      return !isInitialized();
   }
   
   static {
      // checkInitialized is true while the flag is still false, so this sets the flag to true when
      // the class loads.
      if (checkInitialized()) setInitialized(true);
      
   }
}
