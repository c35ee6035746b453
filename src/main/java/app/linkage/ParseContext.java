package app.linkage;

/** The state of one SVG read that element filters are handed; they keep what they need. */
public class ParseContext {
}
