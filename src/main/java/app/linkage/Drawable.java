/*
 * Adds no members of its own to CompositeListener.
 */
package app.linkage;

public interface Drawable extends CompositeListener {
}
