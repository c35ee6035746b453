/*
 * Holds a static level and a lazily fetched token. level is 0 at class initialisation, so it
 * starts at 80. getMaxLevel gives 30 only while level is 0, and 0 otherwise. The token comes from
 * Strings.gat() on the first request and is cached. The forced flag is not read, so getToken and
 * getTokenForced return the same cached value, and a null fetch is retried on the next call.
 */
package app.linkage;

public class SessionStore {
    private static int level;
    private static String cachedToken;
    static {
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
        if (cachedToken == null) {
            fetchToken();
        }
        return cachedToken;
    }
    public static String getTokenForced() {
        return resolveToken(true);
    }
}
