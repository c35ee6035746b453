/*
 * Adds nothing to Event; implementers still supply getListeners.
 */
package app.linkage;

public interface Event3 extends Event {
}
