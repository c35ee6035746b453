/*
 * Unchecked error with a message of the form method, URL and status, such as "GET url -> 404".
 */
package app.linkage;

public class RemoteCallException extends RuntimeException {
    public RemoteCallException(String url, String method, int code) {
        super(method + " " + url + " -> " + code);
    }
}
