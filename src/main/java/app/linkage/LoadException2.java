/*
 * An unchecked exception that carries only a message.
 */
package app.linkage;

public class LoadException2 extends RuntimeException {
    public LoadException2(String message) {
        super(message);
    }
}
