/*
 * Draws 2D shapes, text and items, plus one 3D fading cylinder, with legacy OpenGL immediate mode.
 * The shaped drawers follow one pattern: begin a shader renderer and set its values, call
 * saveGlState, emit one quad through the shared quadBuilder or glBegin, reset the color to white,
 * call restoreGlState, and end the renderer. Convenience overloads add corner masks, default
 * shadows or reordered arguments, then fall through to a few core methods. initRenderers must run
 * before any renderer-backed draw. The saved GL flags and both vertex batches are single static
 * instances shared without locking.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class RenderUtils {

    /**
     * When true, saveGlState and restoreGlState do nothing, so drawers run under whatever GL state
     * and matrix the caller already set.
     */
    public static boolean disabled;

    /**
     * Snapshot taken by saveGlState and read back by restoreGlState; there is one shared copy, so
     * save/restore pairs must not nest.
     */
    private static boolean textureWasEnabled;
    private static boolean blendWasEnabled;
    private static boolean cullFaceEnabled;

    private static String label;

    /**
     * Public so other code can reach these two; both, like the private renderers below, stay null
     * until initRenderers runs.
     */
    public static ShadowRect shadowRect;
    public static RoundedRectRenderer roundedRectRenderer;

    private static CircleRenderer circleRenderer;
    private static VignetteRenderer vignetteRenderer;
    private static ShadowRenderer shadowRenderer;
    private static GlowRectRenderer glowRectRenderer;
    private static OutlineRenderer outlineRenderer;
    private static BorderRenderer borderRenderer;
    private static GradientRenderer gradientRenderer;
    private static TextureRenderer textureRenderer;
    private static RectRenderer rectRenderer;
    private static RoundedBorderRenderer roundedBorderRenderer;

    /**
     * Shared scratch batch for every four-corner fill; each user resets it, adds four vertices and
     * flushes before returning.
     */
    private static VertexBatch quadBuilder = new VertexBatch();
    /**
     * Used only by drawRectWithBorder for its sixteen frame vertices.
     */
    private static VertexBatch outlineBuilder = new VertexBatch();

    /**
     * Cache for isShaderAvailable; once shaderChecked is true, shaderAvailable is never
     * recomputed.
     */
    private static boolean shaderChecked;
    private static boolean shaderAvailable;

    static {
        // The label is set once when the class loads; getLabel returns it until setLabel replaces
        // it.
        setLabel("Ln0c5b");
    }

    /**
     * Draws a rounded border through glowRectRenderer. The box is grown by borderWidth, and the
     * renderer gets the inner bounds, the shrunk radius, the width and the corner mask. One quad
     * over the grown box is then flushed in the given color. A zero width or height, or a renderer
     * that cannot draw, draws nothing; negative sizes pass through.
     */
    public static void drawRoundedRectBorder(double x, double y, double width, double height, Color color, float cornerRadius, float borderWidth, int corners) {
        if (width == 0.0 || height == 0.0) {
            return;
        }

        if (!glowRectRenderer.canDraw()) {
            return;
        } else {
            // With cornerRadius 4 and borderWidth 2: inset 0.5, total 5, radius 3. A box at
            // (10,10) sized 100x20 grows to (8.5,8) sized 102x23, and the quad spans
            // (9,8.5)-(110,30.5). A radius of zero or below gives inset 0 and a total that is not
            // positive, so the box is not grown.
            float inset = cornerRadius <= 0.0F ? 0.0F : 0.5F;
            float total = cornerRadius + inset * 2.0F;
            float spread = borderWidth;
            float radius = Math.max(0.0F, total - spread);
            if (total > 0.0F) {
                x -= spread - 0.5;
                y -= spread;
                height += spread * 1.5;
                width += spread * 1.0F;
            }

            glowRectRenderer.begin();
            glowRectRenderer.setRadius(radius);
            // The renderer's bounds are the grown box shrunk by total on every side:
            // (13.5,13)-(105.5,26) in the example above.
            glowRectRenderer.setBounds((float)x + total, (float)y + total, (float)(x + width) - total, (float)(y + height) - total);
            glowRectRenderer.setWidth(spread);
            glowRectRenderer.setCorners(corners);
            saveGlState();
            setColor(color);
            quadBuilder.reset();
            quadBuilder.addVertex((float)x + inset, (float)y + inset);
            quadBuilder.addVertex((float)(x + width - inset), (float)y + inset);
            quadBuilder.addVertex((float)(x + width - inset), (float)(y + height - inset));
            quadBuilder.addVertex((float)x + inset, (float)(y + height - inset));
            quadBuilder.flush();
            // Resetting to opaque white keeps this color from tinting whatever is drawn next;
            // every quad drawer here does the same after its flush.
            GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
            restoreGlState();
            glowRectRenderer.end();
        }
    }

    /**
     * Draws a border through borderRenderer over the whole box, padded by borderWidth. It skips
     * zero sizes and a renderer that cannot draw.
     */
    public static void drawBorderRect(double x, double y, double width, double height, float borderWidth, float radius, Color color) {
        if (width == 0.0 || height == 0.0) {
            return;
        }

        if (!borderRenderer.canDraw()) {
            return;
        }

        // Moving y up one while adding one to height keeps the bottom edge in place: y 10 with
        // height 20 becomes y 9 with height 21, and the bottom is still 30.
        y = y - 1.0;
        height = height + 1.0;
        borderRenderer.begin();
        borderRenderer.setBounds((float)x, (float)y, (float)width, (float)height);
        borderRenderer.setWidth(borderWidth);
        borderRenderer.setColor(color);
        borderRenderer.setRadius(radius);
        saveGlState();
        quadBuilder.reset();
        // The quad pads the shifted box by borderWidth on every side. With borderWidth 2, a box at
        // (0,9) sized 10x21 is covered by (-2,7)-(12,32).
        quadBuilder.addVertex((float)x - borderWidth, (float)y - borderWidth);
        quadBuilder.addVertex((float)(x + width + borderWidth), (float)y - borderWidth);
        quadBuilder.addVertex((float)(x + width + borderWidth), (float)(y + height + borderWidth));
        quadBuilder.addVertex((float)x - borderWidth, (float)(y + height + borderWidth));
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
        borderRenderer.end();
    }

    /**
     * Scales each 0-255 AWT channel to 0-1 for glColor4f: 255 becomes 1.0 and 51 becomes 0.2. A
     * null color throws NullPointerException.
     */
    public static void setColor(Color color) {
        GL11.glColor4f((float)color.getRed() / 255.0F, (float)color.getGreen() / 255.0F, (float)color.getBlue() / 255.0F, (float)color.getAlpha() / 255.0F);
    }

    public static void drawFilledRect(double x, double y, double width, double height, Color color) {
        drawRoundedRectTwoColor((float)x, (float)y, (float)width, (float)height, color, 0.0, null);
    }

    /** Draws a field's icon; its art is not in the add-on, so the place stays blank. */
    public static void drawIcon(double x, double y, double size, Color color) {
    }

    /**
     * Ids below 1 draw nothing. Otherwise the id is resolved through ClassFilter2.forId, wrapped
     * by ValueHandle.of and passed to drawItem, with the size before the position.
     */
    public static void drawIcon(int itemId, double size, double x, double y) {
        if (itemId < 1) {
            return;
        }
        drawItem(ValueHandle.of(ClassFilter2.forId(itemId)), size, x, y);
    }

    /**
     * Passes the current screen size from Settings to setScaledResolution, which also doubles the
     * matrix scale.
     */
    public static void drawFullScreenOverlay() {
        setScaledResolution(Settings.getWidth(), Settings.getHeight());
    }

    /**
     * Walks the box perimeter from its top-left corner, placing a one-unit dash every two units.
     * Mode 0 runs right along the top, 1 down the right side, 2 left along the bottom and 3 up the
     * left side.
     */
    public static void drawDottedBorder(double x, double y, double width, double height, Color color) {
        double offset = 0.0;
        double length = 0.0;
        // (width + height) * 2 is the perimeter, and each step covers two units, so the loop makes
        // perimeter / 2 steps. A 10x4 box gets 14 dashes: 5 along the top, 2 down, 5 back and 2
        // up, ending at the start. The int cast drops a fractional step.
        int i = (int)((width + height) * 2.0 / 2.0);
        int mode = 0;

        for (int count = 0; count < i; count++) {
            drawHorizontalLine(x + offset, y + length, 1.0, 1.0F, color);
            if (mode == 0) {
                offset += 2.0;
                // A step past a corner carries its overshoot onto the next side, so the spacing
                // stays two units. With width 5, offset goes from 4 to 6, is clamped to 5, and
                // length starts at 1.
                if (offset >= width) {
                    double overflow = 0.0;
                    if (offset > width) {
                        overflow = offset - width;
                    }
                    offset = width;
                    length += overflow;
                    mode = 1;
                }
            } else if (mode == 1) {
                length += 2.0;

                if (length >= height) {
                    double overflow = 0.0;
                    if (length > height) {
                        overflow = length - height;
                    }
                    length = height;
                    offset -= overflow;
                    mode = 2;
                }
            } else if (mode == 2) {
                offset -= 2.0;
                // Along the bottom the offset shrinks. Going below zero clamps it to 0 and
                // subtracts the overshoot from length, which starts the climb up the left side.
                if (offset <= 0.0) {
                    double overflow = 0.0;
                    if (offset < width) {
                        overflow = 0.0 - offset;
                    }
                    offset = 0.0;
                    length -= overflow;
                    mode = 3;
                }
            } else if (mode == 3) {
                length -= 2.0;
                if (length <= 0.0) {
                    double overflow = 0.0;
                    if (length < height) {
                        overflow = 0.0 - length;
                    }
                    length = 0.0;
                    offset += overflow;
                    mode = 0;
                }
            }
        }
    }

    public static String getLabel() {
        return label;
    }

    /**
     * The end point is length further along y; x stays fixed.
     */
    public static void drawVerticalLine(double x, double y, double length, float width, Color color) {
        drawLine(x, y, x, y + length, width, color);
    }

    /**
     * Places dashes at offsets 0, 2, 4, ... while the offset is below length. Length 5 gives
     * dashes at 0, 2 and 4; length 0 gives none.
     */
    public static void drawDottedLine(double x, double y, double length, Color color) {
        double offset = 0.0;

        for (; offset < length; offset += 2.0) {
            drawHorizontalLine(x + offset, y, 1.0, 1.0F, color);
        }
    }

    /**
     * Passes the screen size to setScaleMode, with no extra scaling.
     */
    public static void drawFullScreenBackdrop() {
        setScaleMode(Settings.getWidth(), Settings.getHeight());
    }

    /**
     * Only narrows to float. (x, y) is the center of a centerX by centerY box, as drawTextCentered
     * uses it.
     */
    public static void drawTextDouble(String text, double x, double y, double centerX, double centerY, Color color) {
        RenderUtils.drawTextCentered(text, (float)x, (float)y, (float)centerX, (float)centerY, color);
    }

    /**
     * Builds a square of side width + height with its top-left at (x - height/2, y - height/2), so
     * its center is (x + width/2, y + width/2). For x=10, y=10, width 20 and height 4, that is a
     * 24-unit square from (8,8) centered on (20,20). textureRenderer gets half the side as radius,
     * height as width, and that center.
     */
    public static void drawTexturedQuad(float x, float y, float width, float height, Color color) {
        float size = width + height;
        float left = x - height / 2.0F;
        float top = y - height / 2.0F;
        float quadWidth = size;
        float quadHeight = size;

        // A null color leaves the current GL color in place.
        if (color != null) {
            setColor(color);
        }

        textureRenderer.begin();
        saveGlState();
        textureRenderer.setRadius(size / 2.0F);
        textureRenderer.setWidth(height);
        textureRenderer.setCenter(left + quadWidth / 2.0F, top + quadHeight / 2.0F);
        // saveGlState turned 2D texturing off, so it is switched on here for the textured quad.
        GlState.enableTexture2D();
        float maxV = 1.0F;
        float maxU = 1.0F;
        float minV = 0.0F;
        float minU = 0.0F;

        // Mode 7 is GL_QUADS. The corners go top-right, top-left, bottom-left, bottom-right, with
        // texture coordinates (1,0), (0,0), (0,1), (1,1), so v grows downward.
        GL11.glBegin(7);
        GL11.glTexCoord2f(maxU, minV);
        GL11.glVertex2f(left + quadWidth, top);
        GL11.glTexCoord2f(minU, minV);
        GL11.glVertex2f(left, top);
        GL11.glTexCoord2f(minU, maxV);
        GL11.glVertex2f(left, top + quadHeight);
        GL11.glTexCoord2f(maxU, maxV);
        GL11.glVertex2f(left + quadWidth, top + quadHeight);
        GL11.glEnd();

        restoreGlState();
        textureRenderer.end();
    }

    /** The outline of a box rounded into a pill, or a ring when it is square. */
    public static void drawRoundedRectOutline(double x, double y, double width, double height, Color color, float borderWidth) {
        // The radius is half the shorter side, so 40x10 and 10x10 both get radius 5. The mask
        // 1|2|4|8 (15) selects all four corners.
        drawRoundedRectBorder(x, y, width, height, color, (float) Math.min(width, height) / 2.0F, borderWidth, 1 | 2 | 4 | 8);
    }

    public static void drawRoundedRect(double x, double y, double width, double height, Color color, float cornerRadius, float borderWidth, float shadowRadius) {
        // The fill color doubles as the shadow color, and no border is requested.
        drawRoundedRectWithShadow(x, y, width, height, color, false, cornerRadius, borderWidth, shadowRadius, color);
    }

    /** A ring lineWidth thick of the given radius about (x, y). */
    public static void drawCircle(double x, double y, double radius, float lineWidth, Color color) {
        // lineWidth goes into drawRoundedRectCircle's arc slot and 1.0 into its lineWidth slot,
        // which widens the quad by half a unit on each side. Radius 10 at (50,50) gives a 21-unit
        // quad from (39.5,39.5).
        drawRoundedRectCircle((float)(x - radius), (float)(y - radius), (float)(radius * 2.0), lineWidth, 1.0F, color);
    }

    /** A filled dot of the given radius about (x, y), its rim softened over softness. */
    public static void drawIndicatorDot(double x, double y, double radius, double softness, Color color) {
        // drawRoundedRectTwoColor takes its first two arguments as the top-left corner, the third
        // as diameter and the fourth as rim thickness. Radius 5 and softness 1 at (20,20) give an
        // 11-unit quad from (14.5,14.5), centered on (20,20). A null border color means no extra
        // bar is drawn.
        drawRoundedRectTwoColor((float)(x - radius), (float)(y - radius), (float)(radius * 2.0), (float)softness, color, 0.0, null);
    }

    public static void drawRoundedRectWithShadow(double x, double y, double width, double height, Color color, boolean drawBorder, float cornerRadius, float borderWidth, float shadowRadius, Color shadowColor) {
        drawRoundedRectSegments(x, y, width, height, color, drawBorder, cornerRadius, borderWidth, shadowRadius, shadowColor, 1 | 2 | 4 | 8);
    }

    public static void setScaledResolution(int width, int height) {
        // Hands the size to Strings.setScale with first argument 0. It then doubles the current
        // matrix scale on all three axes, so later coordinates come out twice as large.
        Strings.setScale(0, width, height);
        GL11.glScalef(2.0F, 2.0F, 2.0F);
    }

    public static void drawRoundedRectShadow(double x, double y, double width, double height, Color color, float borderWidth, float cornerRadius, float radius) {
        // Sets the GL color first, because the eight-argument overload never sets one, then asks
        // for all four corners.
        setColor(color);
        drawRoundedRectShadow(x, y, width, height, borderWidth, cornerRadius, radius, 1 | 2 | 4 | 8);
    }

    /**
     * Gives roundedRectRenderer the border width, size, corner radius, softness (from radius),
     * corner mask, and the box shrunk by cornerRadius. It then draws one textured quad over the
     * unpadded box. With cornerRadius 6, a box at (0,0) sized 50x20 gets bounds (6,6)-(44,14).
     * Zero sizes or a renderer that cannot draw skip everything.
     */
    public static void drawRoundedRectShadow(double x, double y, double width, double height, float borderWidth, float cornerRadius, float radius, int corners) {
        if (width == 0.0 || height == 0.0) {
            return;
        }
        if (!roundedRectRenderer.canDraw()) {
            return;
        }
        roundedRectRenderer.begin();
        roundedRectRenderer.setWidth(borderWidth);
        roundedRectRenderer.setSize((float)width, (float)height);
        roundedRectRenderer.setRadius(cornerRadius);
        roundedRectRenderer.setBounds((float)x + cornerRadius, (float)y + cornerRadius, (float)(x + width) - cornerRadius, (float)(y + height) - cornerRadius);
        roundedRectRenderer.setSoftness(radius);
        roundedRectRenderer.setCorners(corners);
        saveGlState();
        // Alpha testing and texturing are switched on after saveGlState disabled texturing,
        // because this quad carries texture coordinates.
        GlState.enableAlphaTest();
        GlState.enableTexture2D();
        float maxU2 = 1.0F;
        float maxV1 = 0.0F;
        float maxV2 = 1.0F;
        float maxU1 = 0.0F;
        // GL_QUADS with top-right, top-left, bottom-left, bottom-right mapped to (1,1), (0,1),
        // (0,0), (1,0), so v is 1 along the top edge.
        GL11.glBegin(7);
        GL11.glTexCoord2f(maxV2, maxU2);
        GL11.glVertex2d(x + width, y);
        GL11.glTexCoord2f(maxU1, maxU2);
        GL11.glVertex2d(x, y);
        GL11.glTexCoord2f(maxU1, maxV1);
        GL11.glVertex2d(x, y + height);
        GL11.glTexCoord2f(maxV2, maxV1);
        GL11.glVertex2d(x + width, y + height);
        GL11.glEnd();
        restoreGlState();
        roundedRectRenderer.end();
    }

    /**
     * Draws the side wall of a vertical cylinder in world space. The position is made relative to
     * three values read from CameraState, then translated to and turned about the Y axis. A quad
     * strip of segments columns then runs from y=0 up to height. On the way out it re-enables
     * texturing and depth writes, disables blending and sets the color to white.
     */
    public static void drawCylinder(double x, double y, double z, float segments, float radius, float height, Color color) {
        double cameraX = CameraState.getInterpolatedYaw();
        double cameraY = CameraState.getLastYaw();
        double cameraZ = CameraState.getLastPitch();
        double relX = x - cameraX;
        double relY = y - cameraY;
        double relZ = z - cameraZ;
        BoxRenderer.pushGlState();
        // The angle is CameraController.getRoll() minus the player state's roll value once
        // CameraController is initialized, and 0 before that. It is applied negated about Y after
        // the translation.
        float yaw = CameraController.isInitialized() ? CameraController.getRoll() - Settings.getPlayerState().getRollValue() : 0.0F;

        // Only when Config3.getCachedValue() is at least 35 and the capability flags are non-zero
        // is each coordinate shifted by the matching CameraState value minus the camera position's
        // velocity component. All three branches then translate and rotate the same way.
        if (Config3.getCachedValue() >= 35) {
            if ((Settings.getCapabilities()).getFlags() != 0) {
                PositionHolder holder = (Settings.getCamera()).getPosition();
                double adjustedX = relX + (CameraState.getInterpolatedYaw() - (holder.getVelocity()).getDx());
                relX = adjustedX;
                double adjustedY = relY + (CameraState.getLastYaw() - (holder.getVelocity()).getDy());
                relY = adjustedY;
                double adjustedZ = relZ + (CameraState.getLastPitch() - (holder.getVelocity()).getDz());
                relZ = adjustedZ;
                GL11.glTranslated(relX, relY, relZ);
                GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
            } else {
                GL11.glTranslated(relX, relY, relZ);
                GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
            }
        } else {
            GL11.glTranslated(relX, relY, relZ);
            GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
        }

        (Settings.getCamera()).setScale(1.0);
        GLColor.getScaledWidth();
        // Blending uses source alpha (770, 771). Texturing, depth writes and culling are off, so
        // the wall writes no depth and shows both faces. 7425 is GL_SMOOTH, so per-vertex alpha is
        // interpolated.
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        GL11.glDisable(3553);
        GL11.glDepthMask(false);
        GlState.disableCullFace();
        GL11.glShadeModel(7425);
        // Mode 8 is GL_QUAD_STRIP. Each step adds a top and a bottom vertex at one angle, and each
        // pair of steps forms one wall quad.
        GL11.glBegin(8);
        int segment = 0;

        while (true) {
            // The loop exits once segment passes segments, so segments + 1 columns are emitted,
            // and the last, at a full turn, closes the wall. 7424 is GL_FLAT. setScale(1.0) above
            // is matched by restoreScale(1.0) here.
            if (segment > segments) {
                GL11.glEnd();
                GL11.glShadeModel(7424);
                GL11.glDepthMask(true);
                GL11.glEnable(3553);
                GL11.glDisable(3042);
                GLColor.getScaledHeight();
                (Settings.getCamera()).restoreScale(1.0);
                BoxRenderer.popGlState();
                GLColor.setColorIfChanged(Color.WHITE);
                break;
            }

            // With segments 4 the angles are 0, π/2, π, 3π/2 and 2π. That gives (radius,0),
            // (0,radius), (-radius,0), (0,-radius) and the first point again in the XZ plane.
            float angle = (float)(6.283185307179586 * (double)segment / (double)segments);
            float px = (float)((double)radius * Math.cos(angle));
            float pz = (float)((double)radius * Math.sin(angle));
            // top ring fades out, bottom ring keeps the full color
            GLColor.setColorIfChanged((new MutableColor(color)).setAlpha(0));
            GL11.glVertex3f(px, height, pz);
            GLColor.setColorIfChanged(color);
            GL11.glVertex3f(px, 0.0F, pz);
            ++segment;
        }
    }

    /**
     * Sets shadowRect to the box grown one unit upward and fills a quad padded 12 units around it
     * in the current GL color. A box at (0,0) sized 10x10 gives bounds (0,-1,10,11) and a quad
     * from (-12,-13) to (22,22). Zero sizes draw nothing.
     */
    public static void drawRectSoftShadow(double x, double y, double width, double height) {
        if (width == 0.0 || height == 0.0) {
            return;
        }

        float spread = 12.0F;
        double top = y - 1.0;
        double paddedHeight = height + 1.0;
        shadowRect.setBounds((float)x, (float)top, (float)width, (float)paddedHeight);
        saveGlState();
        quadBuilder.reset();
        quadBuilder.addVertex((float)x - spread, (float)top - spread);
        quadBuilder.addVertex((float)(x + width + spread), (float)top - spread);
        quadBuilder.addVertex((float)(x + width + spread), (float)(top + paddedHeight + spread));
        quadBuilder.addVertex((float)x - spread, (float)(top + paddedHeight + spread));
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
    }

    /**
     * Turns a center point into the top-left corner TextureDraw expects. Center (100,50) with w 40
     * and h 10 starts at (80,45).
     */
    public static void drawTextCentered(String text, float x, float y, float w, float h, Color color) {
        TextureDraw.drawTextCentered(color, x - w / 2.0F, y - h / 2.0F, text, w, h, false);
    }

    /**
     * Fills one triangle with corners (width, yStart), (x, y) and (height, xEnd), in that order.
     * Mode 6 is GL_TRIANGLE_FAN, which with three vertices is one triangle.
     */
    public static void drawTriangle(double x, double y, double width, double yStart, double height, double xEnd, Color color) {
        saveGlState();
        GL11.glBlendFunc(770, 771);
        // 2881 is GL_POLYGON_SMOOTH, for anti-aliased edges, and it is disabled again before
        // restoreGlState. This push/pop sits inside the one saveGlState pushed.
        GL11.glEnable(2881);
        GL11.glPushMatrix();
        GL11.glColor4d((double)color.getRed() / 255.0, (double)color.getGreen() / 255.0, (double)color.getBlue() / 255.0, (double)color.getAlpha() / 255.0);
        GL11.glBegin(6);
        GL11.glVertex2d(width, yStart);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(height, xEnd);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glDisable(2881);
        restoreGlState();
    }

    /**
     * xEnd is a length: the line runs from x to x + xEnd at constant y.
     */
    public static void drawHorizontalLine(double x, double y, double xEnd, float lineWidth, Color color) {
        drawLine(x, y, x + xEnd, y, lineWidth, color);
    }

    /**
     * Draws one segment from (x, y) to (width, height), which act as the end point. It saves blend
     * and texture state locally instead of using saveGlState, so it does not disturb a
     * save/restore pair in progress.
     */
    public static void drawLine(double x, double y, double width, double height, float lineWidth, Color color) {
        boolean blendEnabled = GL11.glIsEnabled(3042);
        boolean textureEnabled = GL11.glIsEnabled(3553);
        if (!blendEnabled) {
            GlState.enableBlend();
        }

        if (textureEnabled) {
            GlState.disableTexture2D();
        }

        GL11.glColor4d((double)color.getRed() / 255.0, (double)color.getGreen() / 255.0, (double)color.getBlue() / 255.0, (double)color.getAlpha() / 255.0);
        GL11.glLineWidth(lineWidth);
        GL11.glEnable(2848);
        // 2848 is GL_LINE_SMOOTH and mode 3 is GL_LINE_STRIP; two vertices make one segment.
        GL11.glBegin(3);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(width, height);
        GL11.glEnd();

        // Only the switches this method flipped are flipped back.
        if (textureEnabled) {
            GlState.enableTexture2D();
        }

        if (!blendEnabled) {
            GlState.disableBlend();
        }
    }

    // Evaluated once and cached afterwards.
    public static boolean isShaderAvailable() {
        // The result is true only if Constants.shaderObject is set and Constants.fallbackShader is
        // null at the first call. Later changes to those fields are ignored.
        if (!shaderChecked) {
            shaderAvailable = Constants.shaderObject != null && Constants.fallbackShader == null;
            shaderChecked = true;
        }
        return shaderAvailable;
    }

    // Allocates the vertex batches and creates the shader renderers.
    public static void initRenderers() {
        // Must run before any drawer that touches a renderer or shadowRect, since those fields are
        // null until here. Calling it again replaces every renderer and calls allocate on both
        // batches again.
        quadBuilder.allocate(8, 7, 2);
        outlineBuilder.allocate(40, 7, 2);
        shadowRenderer = new ShadowRenderer();
        borderRenderer = new BorderRenderer();
        outlineRenderer = new OutlineRenderer();
        circleRenderer = new CircleRenderer();
        gradientRenderer = new GradientRenderer();
        roundedBorderRenderer = new RoundedBorderRenderer();
        roundedRectRenderer = new RoundedRectRenderer();
        rectRenderer = new RectRenderer();
        vignetteRenderer = new VignetteRenderer();
        textureRenderer = new TextureRenderer();
        glowRectRenderer = new GlowRectRenderer();
        shadowRect = new ShadowRect();
    }

    /**
     * Undoes saveGlState from its stored flags. It pops the pushed matrix, turns texturing back on
     * if it had been on, turns blending off if it had been off, and turns culling back on if it
     * had been on. Each call must follow exactly one saveGlState under the same disabled value, or
     * the matrix stack goes out of step.
     */
    private static void restoreGlState() {
        if (disabled) return;

        GL11.glPopMatrix();

        if (textureWasEnabled) {
            GlState.enableTexture2D();
        }

        if (!blendWasEnabled) {
            GlState.disableBlend();
        }

        if (cullFaceEnabled) {
            GlState.enableCullFace();
        }
    }

    /**
     * Core of the filled rounded-rectangle drawers. With a working shadowRenderer and a non-zero
     * corner radius, it may draw a border first. It then grows the box by borderWidth as
     * drawRoundedRectBorder does and fills a quad through shadowRenderer. Otherwise it falls back
     * to a plain square fill with no border or shadow.
     */
    public static void drawRoundedRectSegments(double x, double y, double width, double height, Color color, boolean drawBorder, float cornerRadius, float borderWidth, float radius, Color borderColor, int corners) {
        if (width == 0.0 || height == 0.0) {
            return;
        }

        if (shadowRenderer.canDraw() && cornerRadius != 0.0F) {
            if (drawBorder) {
                // The border sits half a unit lower with the same bottom edge. The radius argument
                // becomes drawBorderRect's borderWidth, and cornerRadius becomes its radius.
                drawBorderRect(x, y + 0.5, width, height - 0.5, radius, cornerRadius, borderColor);
            }

            // Same numbers as drawRoundedRectBorder: cornerRadius 4 and borderWidth 2 give inset
            // 0.5, total 5 and innerRadius 3. A negative radius also reaches here, with inset 0
            // and no growth.
            float inset = cornerRadius <= 0.0F ? 0.0F : 0.5F;
            float total = cornerRadius + inset * 2.0F;
            float spread = borderWidth;
            float innerRadius = Math.max(0.0F, total - spread);
            if (total > 0.0F) {
                x -= spread - 0.5;
                y -= spread;
                height += spread * 1.5;
                width += spread * 1.0F;
            }

            shadowRenderer.begin();
            shadowRenderer.setRadius(innerRadius);
            shadowRenderer.setBounds((float)x + total, (float)y + total, (float)(x + width) - total, (float)(y + height) - total);
            shadowRenderer.setWidth(spread);
            shadowRenderer.setCorners(corners);
            saveGlState();
            setColor(color);
            quadBuilder.reset();
            quadBuilder.addVertex((float)x + inset, (float)y + inset);
            quadBuilder.addVertex((float)(x + width - inset), (float)y + inset);
            quadBuilder.addVertex((float)(x + width - inset), (float)(y + height - inset));
            quadBuilder.addVertex((float)x + inset, (float)(y + height - inset));
            quadBuilder.flush();
            GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
            restoreGlState();
            shadowRenderer.end();
        } else {
            // A zero corner radius lands here as well, so square boxes never use shadowRenderer.
            drawFilledRectFloat(x, y, width, height, color);
        }
    }

    /**
     * Same call as setScaledResolution but with first argument 1 and without the doubling scale.
     */
    public static void setScaleMode(int width, int height) {
        Strings.setScale(1, width, height);
    }

    public static void drawRectOutline(double x, double y, double width, double height, Color color, float cornerRadius) {
        // Border width 1 with drawRectWithShadow's defaults; drawBorder is passed as false.
        drawRectWithShadow(x, y, width, height, color, false, cornerRadius, 1.0F);
    }

    /**
     * Records whether culling, blending and 2D texturing are on. It then turns culling off,
     * blending on with source-alpha / one-minus-source-alpha (770, 771), texturing off, and pushes
     * the matrix. A second call before restoreGlState overwrites the record. Each drawer here
     * finishes one pair before starting the next.
     */
    private static void saveGlState() {
        if (disabled) return;

        cullFaceEnabled = GL11.glIsEnabled(2884);
        blendWasEnabled = GL11.glIsEnabled(3042);
        textureWasEnabled = GL11.glIsEnabled(3553);

        if (cullFaceEnabled) {
            GlState.disableCullFace();
        }

        if (!blendWasEnabled) {
            GlState.enableBlend();
        }

        if (textureWasEnabled) {
            GlState.disableTexture2D();
        }

        GL11.glBlendFunc(770, 771);
        GL11.glPushMatrix();
    }

    /**
     * Passes size as drawItemStack's scaleX and the position as its next two arguments, with depth
     * testing off during the call.
     */
    public static void drawItem(ValueHandle handle, double size, double x, double y) {
        drawItemStack(handle, size, x, y, false);
    }

    /**
     * Narrows to float and fills a plain rectangle through drawQuadColor.
     */
    public static void drawFilledRectFloat(double x, double y, double width, double height, Color color) {
        drawQuadColor((float) x, (float) y, (float) width, (float) height, color);
    }

    public static void drawVignette(double radius, double softness, double strength) {
        vignetteRenderer.begin();
        vignetteRenderer.setRadius((float)radius);
        vignetteRenderer.setSoftness((float)softness);
        vignetteRenderer.setStrength((float)strength);
        // The center is half of Settings' width and height: (960,540) for 1920x1080, or 960.5 for
        // an odd width of 1921, since the division is in float.
        vignetteRenderer.setCenter((float)Settings.getWidth() / 2.0F, (float)Settings.getHeight() / 2.0F);
        saveGlState();
        restoreGlState();
        vignetteRenderer.end();
    }

    /**
     * Fills the box in color. When the colors differ, it also frames the fill with borderWidth
     * strips of borderColor, emitted as sixteen vertices through outlineBuilder. When they are
     * equal, only the unshifted fill is drawn.
     */
    public static void drawRectWithBorder(double x, double y, double width, double height, double borderWidth, Color color, Color borderColor) {
        if (color.equals(borderColor)) {
            double inset = 0.0;
            drawFilledRectFloat(x, y, (width - inset), (height - inset), color);
        } else {
            // With x=10, y=10, width 20, height 10 and borderWidth 2: x becomes 8, width 22 and
            // height 12. The fill covers (8,10)-(28,20). The four groups of vertices trace top
            // (6,8)-(30,10), bottom (6,20)-(30,22), left (6,10)-(8,20) and right (28,10)-(30,20),
            // which surround the fill exactly.
            x -= borderWidth;
            height += borderWidth;
            width += borderWidth;
            drawFilledRectFloat(x, y, width - borderWidth, height - borderWidth, color);
            saveGlState();
            outlineBuilder.reset();
            setColor(borderColor);
            outlineBuilder.addVertex((float)(x - borderWidth), (float)(y - borderWidth));
            outlineBuilder.addVertex((float)(x + width), (float)(y - borderWidth));
            outlineBuilder.addVertex((float)(x + width), (float)y);
            outlineBuilder.addVertex((float)(x - borderWidth), (float)y);
            outlineBuilder.addVertex((float)(x - borderWidth), (float)(y + height - borderWidth));
            outlineBuilder.addVertex((float)(x + width), (float)(y + height - borderWidth));
            outlineBuilder.addVertex((float)(x + width), (float)(y + height));
            outlineBuilder.addVertex((float)(x - borderWidth), (float)(y + height));
            outlineBuilder.addVertex((float)(x - borderWidth), (float)y);
            outlineBuilder.addVertex((float)x, (float)y);
            outlineBuilder.addVertex((float)x, (float)(y + height - borderWidth));
            outlineBuilder.addVertex((float)(x - borderWidth), (float)(y + height - borderWidth));
            outlineBuilder.addVertex((float)(x + width - borderWidth), (float)y);
            outlineBuilder.addVertex((float)(x + width), (float)y);
            outlineBuilder.addVertex((float)(x + width), (float)(y + height - borderWidth));
            outlineBuilder.addVertex((float)(x + width - borderWidth), (float)(y + height - borderWidth));
            outlineBuilder.flush();
            GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
            restoreGlState();
        }
    }

    /**
     * Draws a round outline through outlineRenderer. width and height act as the top-left corner
     * and cornerRadius as the diameter, as drawIndicatorDot passes them. The quad is the diameter
     * plus thickness wide and starts half a thickness up and left. The renderer gets half that
     * side as radius, thickness as width, and the quad center.
     */
    public static void drawRoundedRectTwoColor(float width, float height, float cornerRadius, float thickness, Color color, double outlineWidth, Color borderColor) {
        float total = cornerRadius + thickness;
        float left = width - thickness / 2.0F;
        float top = height - thickness / 2.0F;
        float quadWidth = total;
        float quadHeight = total;
        // With a borderColor, a vertical bar outlineWidth wide and as tall as the quad is drawn
        // first, centered on the quad's middle. It completes its own save and restore before the
        // pair below.
        if (borderColor != null) {
            setColor(borderColor);
            drawRectOutlineDefault(left + total / 2.0F - outlineWidth / 2.0, top, outlineWidth, total, borderColor);
        }

        outlineRenderer.begin();
        saveGlState();
        outlineRenderer.setRadius(total / 2.0F);
        outlineRenderer.setWidth(thickness);
        outlineRenderer.setCenter(left + quadWidth / 2.0F, top + quadHeight / 2.0F);
        setColor(color);
        quadBuilder.reset();
        quadBuilder.addVertex(left, top);
        quadBuilder.addVertex(left + quadWidth, top);
        quadBuilder.addVertex(left + quadWidth, top + quadHeight);
        quadBuilder.addVertex(left, top + quadHeight);
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
        outlineRenderer.end();
    }

    public static void drawRectOutlineDefault(double x, double y, double width, double height, Color color) {
        // Fixed corner radius 1.5 and border width 1, with drawRectWithShadow's defaults.
        drawRectWithShadow(x, y, width, height, color, false, 1.5F, 1.0F);
    }

    public static void drawRectWithShadow(double x, double y, double width, double height, Color color, boolean drawBorder, float cornerRadius, float borderWidth) {
        // Defaults: shadow radius 8 and black at alpha 152 of 255.
        drawRoundedRectWithShadow(x, y, width, height, color, drawBorder, cornerRadius, borderWidth, 8.0F, new Color(0, 0, 0, 152));
    }

    /**
     * Grows the box by spread even at zero radius: left by spread - 0.5, up by spread, 1.5·spread
     * taller and spread wider. roundedBorderRenderer then gets the box shrunk by cornerRadius +
     * thickness. A box at (10,10) sized 100x20, with spread 2, cornerRadius 4 and thickness 1,
     * gives bounds (13.5,13)-(105.5,26).
     */
    public static void drawRoundedRectGlow(double x, double y, double width, double height, Color color, float cornerRadius, float thickness, float spread) {
        float inset = 0.5F;
        x -= spread - 0.5;
        y -= spread;
        height += spread * 1.5;
        width += spread * 1.0F;
        roundedBorderRenderer.begin();
        roundedBorderRenderer.setBounds((float)x + cornerRadius + thickness, (float)y + cornerRadius + thickness, (float)(x + width) - (cornerRadius + thickness), (float)(y + height) - (cornerRadius + thickness));
        roundedBorderRenderer.setParams(cornerRadius, spread, thickness);
        saveGlState();
        setColor(color);
        quadBuilder.reset();
        quadBuilder.addVertex((float)x + inset, (float)y + inset);
        quadBuilder.addVertex((float)(x + width - inset), (float)y + inset);
        quadBuilder.addVertex((float)(x + width - inset), (float)(y + height - inset));
        quadBuilder.addVertex((float)x + inset, (float)(y + height - inset));
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
        roundedBorderRenderer.end();
    }

    /**
     * Same growth and bounds as drawRoundedRectBorder, fed to rectRenderer with spread as its
     * width. Only an exactly zero radius skips the half-unit inset, and growth happens whenever
     * total is non-zero. It uses the textured quad of drawRoundedRectShadow without alpha testing
     * and sets no color.
     */
    public static void drawRoundedRectBlur(double x, double y, double width, double height, float cornerRadius, float spread) {
        if (width == 0.0 || height == 0.0) {
            return;
        }

        float inset = cornerRadius == 0.0F ? 0.0F : 0.5F;
        float total = cornerRadius + inset * 2.0F;
        float blur = spread;
        float innerRadius = Math.max(0.0F, total - blur);
        if (total != 0.0F) {
            x -= blur - 0.5;
            y -= blur;
            height += blur * 1.5;
            width += blur * 1.0F;
        }

        rectRenderer.begin();
        rectRenderer.setRadius(innerRadius);
        rectRenderer.setBounds((float)x + total, (float)y + total, (float)(x + width) - total, (float)(y + height) - total);
        rectRenderer.setWidth(blur);
        saveGlState();
        GlState.enableTexture2D();
        float maxU2 = 1.0F;
        float maxV1 = 0.0F;
        float maxV2 = 1.0F;
        float maxU1 = 0.0F;
        GL11.glBegin(7);
        GL11.glTexCoord2f(maxV2, maxU2);
        GL11.glVertex2d(x + width, y);
        GL11.glTexCoord2f(maxU1, maxU2);
        GL11.glVertex2d(x, y);
        GL11.glTexCoord2f(maxU1, maxV1);
        GL11.glVertex2d(x, y + height);
        GL11.glTexCoord2f(maxV2, maxV1);
        GL11.glVertex2d(x + width, y + height);
        GL11.glEnd();
        restoreGlState();
        rectRenderer.end();
    }

    /**
     * The first two parameters act as the top-left corner and the third as the diameter. The quad
     * is the diameter plus lineWidth wide and starts half a lineWidth up and left. circleRenderer
     * gets half that side and arc as its size, lineWidth as its radius, and the quad center.
     */
    public static void drawRoundedRectCircle(float width, float radius, float height, float arc, float lineWidth, Color color) {
        float size = height + lineWidth;
        float x = width - lineWidth / 2.0F;
        float y = radius - lineWidth / 2.0F;
        float w = size;
        float h = size;
        circleRenderer.begin();
        circleRenderer.setSize(size / 2.0F, arc);
        circleRenderer.setRadius(lineWidth);
        circleRenderer.setCenter(x + w / 2.0F, y + h / 2.0F);
        saveGlState();
        setColor(color);
        quadBuilder.reset();
        quadBuilder.addVertex(x, y);
        quadBuilder.addVertex(x + w, y);
        quadBuilder.addVertex(x + w, y + h);
        quadBuilder.addVertex(x, y + h);
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
        circleRenderer.end();
    }

    /**
     * width and height act as the top-left of a box cornerRadius wide, and the quad pads it by
     * 2·spread on every side. With cornerRadius 20, spread 2 and corner (10,10): size 28, a quad
     * from (6,6) to (34,34), center (20,20) and origin (14 - innerSize/2, innerSize/2).
     */
    public static void drawRoundedGradientRect(float width, float height, float cornerRadius, float innerSize, float spread, float startValue, float endValue, Color color) {
        float size = cornerRadius + spread * 4.0F;
        float left = width - spread * 2.0F;
        float top = height - spread * 2.0F;
        float half = size / 2.0F;
        gradientRenderer.begin();
        gradientRenderer.setOrigin(half - innerSize / 2.0F, innerSize / 2.0F);
        gradientRenderer.setCenter(left + half, top + half);
        gradientRenderer.setRadius(spread);
        gradientRenderer.setSize(startValue, endValue);
        saveGlState();
        setColor(color);
        quadBuilder.reset();
        quadBuilder.addVertex(left, top);
        quadBuilder.addVertex(left + size, top);
        quadBuilder.addVertex(left + size, top + size);
        quadBuilder.addVertex(left, top + size);
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
        gradientRenderer.end();
    }

    /**
     * The base fill: one axis-aligned quad through quadBuilder in color under saveGlState, with no
     * shader renderer bound here.
     */
    public static void drawQuadColor(float x, float y, float width, float height, Color color) {
        saveGlState();
        setColor(color);
        quadBuilder.reset();
        quadBuilder.addVertex(x, y);
        quadBuilder.addVertex(x + width, y);
        quadBuilder.addVertex(x + width, y + height);
        quadBuilder.addVertex(x, y + height);
        quadBuilder.flush();
        GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
        restoreGlState();
    }

    /**
     * Fills one quad in a single color from four points with polygon smoothing, sent in the order
     * 2, 1, 4, 3. Point 2 to point 1 and point 4 to point 3 must therefore be opposite edges. Like
     * drawLine, it saves only blend and texture locally.
     */
    public static void drawGradientQuad(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Color color) {
        boolean blendEnabled = GL11.glIsEnabled(3042);
        boolean textureEnabled = GL11.glIsEnabled(3553);
        if (!blendEnabled) {
            GlState.enableBlend();
        }

        if (textureEnabled) {
            GlState.disableTexture2D();
        }

        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2881);
        GL11.glPushMatrix();
        GL11.glColor4d((double)color.getRed() / 255.0, (double)color.getGreen() / 255.0, (double)color.getBlue() / 255.0, (double)color.getAlpha() / 255.0);
        GL11.glBegin(7);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x4, y4);
        GL11.glVertex2d(x3, y3);
        GL11.glEnd();
        GL11.glPopMatrix();
        GL11.glDisable(2881);

        if (textureEnabled) {
            GlState.enableTexture2D();
        }

        if (!blendEnabled) {
            GlState.disableBlend();
        }
    }

    /**
     * Wraps one call to the sound player's stopSound, with the world, player, handle and two
     * scaled coordinates. During the call, depth testing is forced to depthTest and blending is
     * on; both are put back afterwards. The volume is set to 110 for the call and restored after.
     */
    public static void drawItemStack(ValueHandle handle, double scaleX, double scaleY, double x, boolean depthTest) {
        GL11.glPushMatrix();
        boolean depthEnabled = GL11.glIsEnabled(2929);
        boolean blendEnabled = GL11.glIsEnabled(3042);

        if (depthEnabled != depthTest) {
            if (depthTest) {
                GlState.enableDepthTest();
            } else {
                GlState.disableDepthTest();
            }
        }

        if (!blendEnabled) {
            GlState.enableBlend();
        }

        SoundPlayer2 player = Settings.getSoundPlayer();
        float previousVolume = player.getVolume();
        player.setVolume(110.0F);
        MatrixStack.pushMatrix();
        MatrixStack.loadIdentity();
        // Coordinates are divided by scaleX before the matrix is scaled by scaleX, so they land
        // where given. Scale 2 with scaleY 40 and x 20 passes 20 and 10. The int casts truncate.
        double inverseScale = 1.0 / scaleX;
        GL11.glScaled(scaleX, scaleX, scaleX);
        player.stopSound(Settings.getWorld(), Settings.getPlayer(), handle, (int)(scaleY * inverseScale), (int)(x * inverseScale));
        GL11.glScaled(inverseScale, inverseScale, inverseScale);
        MatrixStack.popMatrix();
        player.setVolume(previousVolume);

        // Only a depth setting this method changed is put back, to its prior value.
        if (depthEnabled != depthTest) {
            if (depthEnabled) {
                GlState.enableDepthTest();
            } else {
                GlState.disableDepthTest();
            }
        }

        if (!blendEnabled) {
            GlState.disableBlend();
        }

        // Balances the glPushMatrix at the start, after the inverse scale and MatrixStack pop.
        GL11.glPopMatrix();
    }

    public static void setLabel(String label) {
        RenderUtils.label = label;
    }
}
