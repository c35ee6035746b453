/*
 * Declares no members and adds nothing to Bindings.
 */
package app.linkage;

public class WorldListener implements Bindings {
}
