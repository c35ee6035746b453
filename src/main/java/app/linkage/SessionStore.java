package app.linkage;

import com.google.gson.JsonObject;

public class SessionStore {
    private static int level;
    private static String cachedToken;
    static {
        // Level starts at 80, so getMaxLevel returns 0 unless setLevel(0) later makes it 30.
        if (getLevel() == 0) {
            setLevel(80);
        }
    }
    public static void setLevel(int n) {
        level = n;
    }
    public static int getMaxLevel() {
        return (getLevel() == 0) ? 30 : 0;
    }
    private static void fetchToken() {
        cachedToken = Strings.gat();
    }
    public static int getLevel() {
        return level;
    }
    public static String getToken() {
        return resolveToken(false);
    }
    public static String resolveToken(boolean forced) {
        // Fetched on first use and then cached. getToken and getTokenForced both return this
        // value, and a null result is fetched again on the next call.
        if (cachedToken == null) {
            fetchToken();
        }
        return cachedToken;
    }
    public static String getTokenForced() {
        return resolveToken(true);
    }

    private Host2 current;
    private JsonObject data = new JsonObject();

    public Host2 getCurrent() {
        return current;
    }

    public void setCurrent(Host2 host) {
        current = host;
    }

    /** The settings profile in use, made empty if there is none yet. */
    public Host2 ensureCurrent() {
        if (current == null) {
            current = new Host2("");
        }
        return current;
    }

    public void load(JsonObject data) {
        this.data = data;
    }

    /** Applies the profile in use to the modules again. */
    public void refresh() {
        if (current != null) {
            current.pushSettings();
        }
    }
}
