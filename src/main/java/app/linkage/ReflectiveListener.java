/*
 * Forwards each component passed to invoke to a method on a bound target object, through a
 * ReflectiveInvoker3 that the constructor builds from the target's runtime class, the method's
 * name, a void return type and the event type; any result is discarded. A static string array can
 * be read and replaced through static accessors and is shared by all instances.
 */
package app.linkage;

import java.lang.reflect.Method;

public class ReflectiveListener implements Invoker {

  //
  // --------------------------------------------------------------------------
  //
  // class ReflectiveListener

  private static String[] cache;
  static {
    if (cache != null) {
      cache = new String[4];
    }
  }

  static public String[] getCache() {
    return cache;
  }

  //
  // --------------------------------------------------------------------------
  //
  // Implement Invoker

  @Override
  public <T extends Component> void invoke(final T component) {
    handler.invokeAndDiscard(target, component);
  }

  //
  // --------------------------------------------------------------------------
  //
  // Hook

  public static void setCache(String[] cache) {
    ReflectiveListener.cache = cache;
  }

  private final Bindings target;
  private final Class<? extends Component> eventType;
  private final ReflectiveInvoker3 handler;

  //
  // --------------------------------------------------------------------------
  //
  // Access

  public ReflectiveListener(Bindings target,
                            Class<? extends Component> eventType,
                            final Method handler)
  {
    this.target = target;
    this.eventType = eventType;
    // Only the name from handler reaches the invoker; the Method object itself is not kept.
    this.handler = new ReflectiveInvoker3(target.getClass(), handler.getName(), false, false, false, void.class, eventType);
  }

}
