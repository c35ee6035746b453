/*
 * An empty public class with no members.
 */
package app.linkage;

public class LineSource {
}
