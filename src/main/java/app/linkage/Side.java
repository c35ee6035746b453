/*
 * Names the two horizontal sides: left and right.
 */
package app.linkage;

public enum Side {
    LEFT, RIGHT
}
