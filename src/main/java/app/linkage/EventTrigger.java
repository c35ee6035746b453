/*
 * Each call to call creates and fires a new ActionEvent2.
 */
package app.linkage;

public class EventTrigger extends SharedBuffer {
    public static void call() {
        new ActionEvent2().fire();
    }
}
