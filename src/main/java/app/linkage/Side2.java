/*
 * The four sides plus NONE; unlike Side, it covers top and bottom.
 */
package app.linkage;

public enum Side2 {
    NONE, TOP, BOTTOM, LEFT, RIGHT
}
