/*
 * A scroll panel type with no members of its own.
 */
package app.linkage;

public class DynamicCallBridge extends ScrollPanel {
}
