/*
 * A callback that is handed a ProxyHandler as its result.
 */
package app.linkage;

public interface ResultReceiver {
    void setResult(ProxyHandler result);
}
