package app.linkage;

/** Where a panel is placed against the element it is attached to. */
public enum Anchor {
    TOP, BOTTOM, LEFT, RIGHT, HORIZONTAL_CENTRE, VERTICAL_CENTRE, OUTSIDE
}
