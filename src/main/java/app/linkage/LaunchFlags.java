package app.linkage;

/** How many times the add-on was started in this process beyond the first. */
public final class LaunchFlags {
    private static int flag;

    private LaunchFlags() {
    }

    public static int getFlag() {
        return flag;
    }

    public static void setFlag(int value) {
        flag = value;
    }
}
