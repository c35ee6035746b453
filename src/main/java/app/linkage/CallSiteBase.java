/*
 * Keeps two per-class string maps: one read by mapFieldName, the other by mapMethodName. Entries
 * are added with putString and putDefaultString. init reflectively calls every zero-argument
 * method declared on the runtime class.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CallSiteBase {
  private final HashMap<Class<?>, Map<String, String>> strings = new HashMap<>();

  private final HashMap<Class<?>, Map<String, String>> defaults = new HashMap<>();

  private static String key;

  /**
   * getDeclaredMethods excludes inherited methods and returns them in no set order; a failing
   * method is reported and the rest still run.
   */
  public void runNoArgMethods() {
    for(final Method method : this.getClass().getDeclaredMethods()) {
      if (method.getParameterCount() == 0) {
        method.setAccessible(true);
        try {
          method.invoke(this);
        } catch (final Exception exc) {
          AppController.reportError(exc);
        }
      }
    }
  }

  @Nullable
  public String getString(final Class<?> cls, final String name) {
    final Map<String, String> map = strings.get(cls);
    // Null when the class has no map or the name has no entry.
    return map == null ? null : map.getOrDefault(name, null);
  }

  public void putString(final Class<?> c, final String cls, final String key) {
    // compute creates the inner map the first time a class is used; a repeated name overwrites its
    // earlier value.
    strings.compute(c, (k,m)->{
      if(m == null) {
        m = new HashMap<>();
      }
      m.put(cls, key);
      return m;
    });
  }

  @Nullable
  public String getDefaultString(final Class<?> cls, final String name) {
    final Map<String, String> map = defaults.get(cls);
    return map == null ? null : map.getOrDefault(name, null);
  }

  public void putDefaultString(final Class<?> c, final String cls, final String key) {
    defaults.compute(c, (k,m)->{
      if(m == null) {
        m = new HashMap<>();
      }
      m.put(cls, key);
      return m;
    });
  }

  public static String getKey() {
    return CallSiteBase.key;
  }

  static { if (getKey() != null) setKey("c8E7Jc"); }

  public static void setKey(final String key) {
    CallSiteBase.key = key;
  }

  @Nullable
  public String mapFieldName(final Class<?> cls, final String name) {
    return getString(cls, name);
  }

  @Nullable
  public String mapMethodName(final Class<?> cls, final String name) {
    return getDefaultString(cls, name);
  }

  public void init() {
    runNoArgMethods();
  }
}
