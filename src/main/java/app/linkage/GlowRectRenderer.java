package app.linkage;

/** The soft-edged rounded rectangle that borders are drawn with. */
public class GlowRectRenderer extends ShadowRenderer {
}
