/*
 * Declares a single method for types that can report a title.
 */
package app.linkage;

public interface Titled {
    String getTitle();
}
