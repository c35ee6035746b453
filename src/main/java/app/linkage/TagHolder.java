/*
 * Static holder for one shared String tag. getTag and setTag read and write it without
 * synchronization, and reset changes nothing.
 */
package app.linkage;

public class TagHolder {
    private static String tag;

    static {
        if (TagHolder.getTag() != null) {
            TagHolder.setTag("");
        }
    }

    public static void setTag(String string) {
        tag = string;
    }

    public static void reset() {
    }

    public static String getTag() {
        return tag;
    }
}
