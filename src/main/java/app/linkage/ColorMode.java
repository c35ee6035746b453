package app.linkage;

/** The channel of a colour setting that a slider edits. */
public enum ColorMode {
    RAINBOW,
    SATURATION,
    VIBRANCE,
    OPACITY
}
