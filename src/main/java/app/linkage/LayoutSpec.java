/*
 * Something that reports the Side it is placed on.
 */
package app.linkage;

public interface LayoutSpec {
    Side getSide();
}
