/*
 * An empty Bindings implementation with no members of its own.
 */
package app.linkage;

public class TimeListener implements Bindings {
}
