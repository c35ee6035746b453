/*
 * Holds one static string, which the static initializer sets only while it is still null.
 */
package app.linkage;

public class KeyHolder2 {
  private static String key;

  public static String getKey() {
    return KeyHolder2.key;
  }

  static { if (getKey() == null) setKey("V67K6"); }

  public static void setKey(final String key) {
    KeyHolder2.key = key;
  }
}
