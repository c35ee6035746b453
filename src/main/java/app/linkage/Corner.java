/*
 * Three corner choices: none, top-left, or bottom-right.
 */
package app.linkage;

public enum Corner {
    NONE, TOP_LEFT, BOTTOM_RIGHT
}
