/*
 * Draws axis-aligned boxes and camera-facing text labels with immediate OpenGL calls, through four
 * static VertexBatch objects created once when the class loads. Box methods turn an origin and
 * size into min and max corners, subtracting the caller's offset from each. They then add a fixed
 * vertex list to the matching batch and flush it after setting the GL color. drawInterpolatedBox
 * and drawNameTag wrap that drawing in matrix and GL state changes that they reset before
 * returning, and pushGlState must always be paired with popGlState. Camera rotation is applied
 * only when Config3.getCachedValue() is at least 35, and drawNameTag picks its text path on the
 * same test.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * Renders 3D boxes as faces and outlines, and name tags, through shared vertex batches.
 */
public class BoxRenderer {
    /** Shared vertex batch for box faces (48 vertices, mode 7) */
    private static final VertexBatch quadBatch;
    /** Shared vertex batch for outline edges */
    private static final VertexBatch edgeBatch;
    /** Shared vertex batch for triangle box faces (36 vertices, mode 4) */
    private static final VertexBatch cubeBatch;
    /** Shared vertex batch for the highlight outline */
    private static final VertexBatch wireBatch;

    static {
        // Each batch is sized to exactly the vertex count its draw method adds before a flush: 48
        // for the faces, 24 for twelve two-point edges and 36 for the triangle faces. The batches
        // are shared static state, so a draw must finish its flush before another draw reuses the
        // same batch.
        quadBatch = new VertexBatch();
        quadBatch.allocateWithDefaults(48, 7);
        edgeBatch = new VertexBatch();
        edgeBatch.allocateWithDefaults(24, 1); // 12 edges * 2 verts
        cubeBatch = new VertexBatch();
        cubeBatch.allocateWithDefaults(36, 4);
        wireBatch = new VertexBatch();
        wireBatch.allocateWithDefaults(24, 1);
    }

    /**
     * Rotates the current matrix by the camera held in Settings.getValueHolder(); applyRotation
     * does nothing when Config3.getCachedValue() is below 35.
     */
    public static void applyCamera() {
        applyRotation(Settings.getValueHolder());
    }

    /**
     * Draws an outline-only unit cube at the box origin: size 1 on each axis, thickness 0.1 and a
     * null fill, so drawSolidBox draws just the 24 edge vertices, in bbox.color.
     */
    public static void drawBox(BoundingBox2 bbox, double offsetX, double offsetY, double offsetZ) {
        BoxRenderer.drawSolidBox(bbox.x, bbox.y, bbox.z, 1.0, 1.0, 1.0, 0.1, bbox.color, null, offsetX, offsetY, offsetZ);
    }

    /**
     * Returns the exception unchanged, so each catch below rethrows the same RenderException.
     */
    private static RenderException wrapGlException(RenderException rex) {
        return rex;
    }

    /**
     * Draws an interpolated box at a position between ticks.
     */
    public static void drawInterpolatedBox(Entity2 entity, double thickness, Color outlineColor, Color fillColor,
            float partialTicks) {
        // These three camera values are later subtracted from the box corners inside drawSolidBox,
        // which places the box relative to them.
        double offsetX = CameraState.getInterpolatedYaw();
        double offsetY = CameraState.getLastYaw();
        double offsetZ = CameraState.getLastPitch();
        // Each coordinate moves linearly from the first getter's value at partialTicks 0 to the
        // second getter's value at 1; for example, 10 and 12 at 0.25 give 10.5.
        double x = entity.getPrevPosZ() + (entity.getPosX2() - entity.getPrevPosZ()) * (double) partialTicks;
        double y = entity.getPrevPosY() + (entity.getPosY() - entity.getPrevPosY()) * (double) partialTicks;
        double z = entity.getPrevPosX() + (entity.getPosZ() - entity.getPrevPosX()) * (double) partialTicks;
        // The matrix pushed here is popped by popGlState at the end, so the two calls must stay
        // balanced.
        pushGlState();
        Settings.getCamera().setup(1.0);
        // Turns on blending with source alpha and one minus source alpha so the fill's alpha is
        // honored. It also turns off texturing and enables line smoothing. Finally it turns off
        // depth testing and depth writes, so the box is drawn whatever the depth buffer already
        // holds.
        GL11.glEnable((int) 3042);
        GL11.glBlendFunc((int) 770, (int) 771);
        GL11.glLineWidth((float) 1.5f);
        GL11.glDisable((int) 3553);
        GL11.glEnable((int) 2848);
        GL11.glDisable((int) 2929);
        GL11.glDepthMask((boolean) false);
        // Adds 0.15 on every horizontal side: getWidth() 0.6 gives width 0.9 starting 0.45
        // before the center. Height is getHeight() with no padding.
        double padding = 0.15;
        // The origin is the interpolated point moved back by half the padded width on X and Z, so
        // the box is centered horizontally while its bottom sits at y.
        BoxRenderer.drawSolidBox(
                x - (double) (entity.getWidth() / 2.0f) - padding,
                y,
                z - (double) (entity.getWidth() / 2.0f) - padding,
                (double) entity.getWidth() + padding * 2.0,
                entity.getHeight(),
                (double) entity.getWidth() + padding * 2.0,
                thickness,
                outlineColor,
                fillColor,
                offsetX,
                offsetY,
                offsetZ);
        // These calls set fixed values, not whatever was set before the call: depth writes and
        // depth test on, texturing on, line smoothing and blending off. They run in the reverse
        // order of the setup above.
        GL11.glDepthMask((boolean) true);
        GL11.glEnable((int) 2929);
        GL11.glEnable((int) 3553);
        GL11.glDisable((int) 2848);
        GL11.glDisable((int) 3042);
        Settings.getCamera().teardown(1.0);
        BoxRenderer.popGlState();
    }

    /**
     * Must be balanced by popGlState. The camera rotation is applied on top of the pushed matrix
     * only when Config3.getCachedValue() is 35 or more.
     */
    public static void pushGlState() {
        try {
            GL11.glPushMatrix();
            if (Config3.getCachedValue() >= 35) {
                BoxRenderer.applyCamera();
            }
        } catch (RenderException rex) {
            throw BoxRenderer.wrapGlException(rex);
        }
    }

    /**
     * Pops the matrix pushed by pushGlState, which also drops any rotation that was applied on top
     * of it.
     */
    public static void popGlState() {
        GL11.glPopMatrix();
    }

    /**
     * Returns the array that Strings.trn produces for the point.
     */
    public static double[] transformPoint(double x, double y, double z) {
        return Strings.trn(x, y, z);
    }

    /**
     * getRGB packs alpha into the top byte, but new Color(int) reads only the low 24 bits and sets
     * alpha to 255. The result is therefore always opaque, with each channel equal to 255 minus
     * the original. For opaque red, getRGB is -65536, and 16777215 - (-65536) = 16842751, whose
     * low 24 bits give red 0, green 255 and blue 255.
     */
    public static Color invertColor(Color color) {
        int inverted = 16777215 - color.getRGB();
        return new Color(inverted);
    }

    /**
     * Rotates about X by getPitch(), then about Y by getYaw() plus 180. GL multiplies in call
     * order, so vertices see the Y turn first.
     */
    public static void applyRotation(CameraState viewport) {
        try {
            // Below 35 the matrix is left untouched.
            if (Config3.getCachedValue() >= 35) {
                GL11.glRotatef(viewport.getPitch(), 1.0f, 0.0f, 0.0f);
                GL11.glRotatef(viewport.getYaw() + 180.0f, 0.0f, 1.0f, 0.0f);
            }
        } catch (RenderException rex) {
            throw BoxRenderer.wrapGlException(rex);
        }
    }

    public static void drawFilledBox(double x, double y, double z, double width, double height, double depth, Color color, double offsetX, double offsetY,
            double offsetZ) {
        // Each corner is the origin, or the origin plus the size, minus the offset. For example, x
        // 10, width 1 and offsetX 9.5 give minX 0.5 and maxX 1.5.
        double maxX = x + width - offsetX;
        double minX = x - offsetX;
        double maxY = y + height - offsetY;
        double minY = y - offsetY;
        double maxZ = z + depth - offsetZ;
        double minZ = z - offsetZ;
        try {
            // Thirty-six vertices, three per triangle and two triangles per face, covering the
            // faces in the order minZ, maxZ, minX, maxX, maxY, minY.
            cubeBatch.addVertex3(minX, minY, minZ);
            cubeBatch.addVertex3(maxX, minY, minZ);
            cubeBatch.addVertex3(minX, maxY, minZ);
            cubeBatch.addVertex3(maxX, minY, minZ);
            cubeBatch.addVertex3(maxX, maxY, minZ);
            cubeBatch.addVertex3(minX, maxY, minZ);
            cubeBatch.addVertex3(minX, minY, maxZ);
            cubeBatch.addVertex3(minX, maxY, maxZ);
            cubeBatch.addVertex3(maxX, minY, maxZ);
            cubeBatch.addVertex3(maxX, minY, maxZ);
            cubeBatch.addVertex3(minX, maxY, maxZ);
            cubeBatch.addVertex3(maxX, maxY, maxZ);
            cubeBatch.addVertex3(minX, minY, minZ);
            cubeBatch.addVertex3(minX, maxY, maxZ);
            cubeBatch.addVertex3(minX, minY, maxZ);
            cubeBatch.addVertex3(minX, minY, minZ);
            cubeBatch.addVertex3(minX, maxY, minZ);
            cubeBatch.addVertex3(minX, maxY, maxZ);
            cubeBatch.addVertex3(maxX, minY, minZ);
            cubeBatch.addVertex3(maxX, minY, maxZ);
            cubeBatch.addVertex3(maxX, maxY, maxZ);
            cubeBatch.addVertex3(maxX, minY, minZ);
            cubeBatch.addVertex3(maxX, maxY, maxZ);
            cubeBatch.addVertex3(maxX, maxY, minZ);
            cubeBatch.addVertex3(minX, maxY, minZ);
            cubeBatch.addVertex3(maxX, maxY, maxZ);
            cubeBatch.addVertex3(minX, maxY, maxZ);
            cubeBatch.addVertex3(minX, maxY, minZ);
            cubeBatch.addVertex3(maxX, maxY, minZ);
            cubeBatch.addVertex3(maxX, maxY, maxZ);
            cubeBatch.addVertex3(minX, minY, minZ);
            cubeBatch.addVertex3(minX, minY, maxZ);
            cubeBatch.addVertex3(maxX, minY, maxZ);
            cubeBatch.addVertex3(minX, minY, minZ);
            cubeBatch.addVertex3(maxX, minY, maxZ);
            cubeBatch.addVertex3(maxX, minY, minZ);
            // The color is set and the batch flushed only when color is non-null.
            if (color != null) {
                GL11.glColor4d((double) ((float) color.getRed() / 255.0f),
                        (double) ((float) color.getGreen() / 255.0f),
                        (double) ((float) color.getBlue() / 255.0f),
                        (double) ((float) color.getAlpha() / 255.0f));
                cubeBatch.flush();
            }
        } catch (RenderException rex) {
            throw BoxRenderer.wrapGlException(rex);
        }
    }

    /**
     * Draws text on a background rectangle at (x, y + yOffset, z), turned to the camera angles and
     * scaled with distance; textColor and stackHandle go to the font renderer.
     */
    public static void drawNameTag(String text, double x, double y, double z, double scale,
            double distance, int textColor, Color backgroundColor, double yOffset, StackHandle stackHandle) {
        Settings.getValueHolder();
        TextRenderer3 stringEntry = Settings.getFontRenderer();
        // This setup(0.0) is matched by teardown(0.0) after the matrix pop at the end.
        Settings.getCamera().setup(0.0);
        GL11.glPushMatrix();
        GL11.glTranslated(x, y + yOffset, z);
        GL11.glNormal3d(0.0, 1.0, 0.0);
        // Uses CameraController's roll and pitch once it is initialized, and otherwise the value
        // holder's yaw and pitch. The label is turned by minus yaw about Y, then by pitch about X.
        float yaw = CameraController.isInitialized() ? CameraController.getRoll()
                : Settings.getValueHolder().getYaw();
        float pitch = CameraController.isInitialized() ? CameraController.getPitch()
                : Settings.getValueHolder().getPitch();
        GL11.glRotated(-yaw, 0.0, 1.0, 0.0);
        GL11.glRotated(pitch, 1.0, 0.0, 0.0);
        // While distance is at most 10 the factor stays at 2, which keeps near labels at a minimum
        // size; beyond that it grows as distance / 5. For example, distance 20 and scale 1 give 4
        // * 0.0166667 ≈ 0.0667.
        float distanceScale = distance / 5.0 <= 2.0 ? 2.0f : (float) (distance / 5.0);
        float scaleFactor = (float) (0.01666666753590107 * (distanceScale * scale));
        // The negative X and Y scales mirror both of those axes, while Z keeps its sign.
        GL11.glScaled((double) (-scaleFactor), (double) (-scaleFactor), (double) scaleFactor);
        // GL_LIGHTING is turned off only if it was on, and is turned back on at the end under the
        // same test.
        boolean lightingEnabled = GL11.glIsEnabled((int) 2896);
        if (lightingEnabled) {
            GL11.glDisable((int) 2896);
        }
        // The rectangle reaches 2 units past the text on every side. For example, glyphWidth 40
        // and measureText 9 give halfWidth 20 and textTop -8, so left is -22, top -10, right 22
        // and bottom 2. The integer division rounds odd widths down.
        int halfWidth = stringEntry.glyphWidth(text) / 2;
        int textTop = -(stringEntry.measureText(text) - 1);
        double left = (double) (-halfWidth) - 2.0;
        double top = (double) textTop - 2.0;
        double right = (double) halfWidth + 2.0;
        double bottom = 2.0;
        // The background is drawn once under the current depth-test state and again with depth
        // testing off, so it is drawn even where nearer geometry would hide it.
        GLColor.drawColorRect(left, top, right, bottom, backgroundColor);
        GL11.glDisable((int) 2929);
        left = (double) (-halfWidth) - 2.0;
        top = (double) textTop - 2.0;
        right = (double) halfWidth + 2.0;
        bottom = 2.0;
        GLColor.drawColorRect(left, top, right, bottom, backgroundColor);
        GL11.glColor4f((float) 1.0f, (float) 1.0f, (float) 1.0f, (float) 1.0f);
        // At 35 and above, text is drawn as a StringKey using the stack's top matrix and a
        // fresh batch, finished right after. Otherwise the plain string is drawn.
        if (Config3.getCachedValue() >= 35) {
            StringKey stringKey = StringKey.of(text);
            VertexArrayHolder vertexArrayHolder = VertexArrayHolder.create(ParticleEmitter.getInstance().getBuffers());
            stringEntry.drawText(stringKey, -halfWidth, textTop + 0.1f,
                    textColor, false, stackHandle.getTop().getMatrix(),
                    vertexArrayHolder, true, 0, 15728880);
            vertexArrayHolder.finish();
        } else {
            stringEntry.drawText(text, -halfWidth, textTop + 0.1, textColor, stackHandle);
        }
        // The text is drawn a second time, now with depth testing on, using the same path choice
        // as the first draw.
        GL11.glEnable((int) 2929);
        if (Config3.getCachedValue() >= 35) {
            StringKey stringKey = StringKey.of(text);
            VertexArrayHolder vertexArrayHolder = VertexArrayHolder.create(ParticleEmitter.getInstance().getBuffers());
            stringEntry.drawText(stringKey, -halfWidth, textTop + 0.1f,
                    textColor, false, stackHandle.getTop().getMatrix(),
                    vertexArrayHolder, true, 0, 15728880);
            vertexArrayHolder.finish();
        } else {
            stringEntry.drawText(text, -halfWidth, textTop + 0.1, textColor, stackHandle);
        }
        if (lightingEnabled) {
            GL11.glEnable((int) 2896);
        }
        // Depth testing is left enabled and the matrix is popped before the teardown that matches
        // setup(0.0); the color is then reset to opaque white.
        GL11.glEnable((int) 2929);
        GL11.glPopMatrix();
        Settings.getCamera().teardown(0.0);
        GL11.glColor4f((float) 1.0f, (float) 1.0f, (float) 1.0f, (float) 1.0f);
    }

    public static void drawBoundingBox(EntityBox entityBox, double offsetX, double offsetY, double offsetZ) {
        BoxRenderer.drawSolidBox(entityBox.x, entityBox.y, entityBox.z, 1.0, 1.0, 1.0, 0.1,
                entityBox.getColor(), null, offsetX, offsetY, offsetZ);
    }

    /**
     * Draws a unit cube from the box's x, y and z to each plus 1, minus the offset, in
     * boundingBox2.color, using the same 48-vertex face list as drawSolidBox.
     */
    public static void drawBoxFaces(double offsetX, double offsetY, double offsetZ, BoundingBox2 boundingBox2) {
        GL11.glColor4d((double) ((float) boundingBox2.color.getRed() / 255.0f),
                (double) ((float) boundingBox2.color.getGreen() / 255.0f),
                (double) ((float) boundingBox2.color.getBlue() / 255.0f),
                (double) ((float) boundingBox2.color.getAlpha() / 255.0f));
        quadBatch.reset();
        double maxX = (double) (boundingBox2.x + 1) - offsetX;
        double minX = (double) boundingBox2.x - offsetX;
        double maxY = (double) (boundingBox2.y + 1) - offsetY;
        double minY = (double) boundingBox2.y - offsetY;
        double maxZ = (double) (boundingBox2.z + 1) - offsetZ;
        double minZ = (double) boundingBox2.z - offsetZ;
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(minX, maxY, maxZ);
        quadBatch.addVertex3(minX, minY, maxZ);
        quadBatch.addVertex3(minX, maxY, minZ);
        quadBatch.addVertex3(minX, minY, minZ);
        quadBatch.addVertex3(maxX, maxY, minZ);
        quadBatch.addVertex3(maxX, minY, minZ);
        quadBatch.addVertex3(maxX, maxY, maxZ);
        quadBatch.addVertex3(maxX, minY, maxZ);
        quadBatch.flush();
        // A ColoredBox2 whose getHighlight() is above zero also gets its 12 edges traced in the
        // inverse RGB, at alpha 0.7 and line width 3. For example, color (200, 50, 0) gives (55,
        // 205, 255) / 255.
        if (boundingBox2 instanceof ColoredBox2) {
            ColoredBox2 coloredBox2 = (ColoredBox2) boundingBox2;
            try {
                if (coloredBox2.getHighlight() > 0.0f) {
                    GL11.glColor4d((255.0 - (double) coloredBox2.color.getRed()) / 255.0,
                            (255.0 - (double) coloredBox2.color.getGreen()) / 255.0,
                            (255.0 - (double) coloredBox2.color.getBlue()) / 255.0,
                            0.7);
                    GL11.glLineWidth((float) 3.0f);
                    wireBatch.reset();
                    // Each consecutive pair is one edge: four along Y, then four along Z, then
                    // four along X.
                    wireBatch.addVertex3(minX, minY, minZ);
                    wireBatch.addVertex3(minX, maxY, minZ);
                    wireBatch.addVertex3(maxX, minY, minZ);
                    wireBatch.addVertex3(maxX, maxY, minZ);
                    wireBatch.addVertex3(minX, minY, maxZ);
                    wireBatch.addVertex3(minX, maxY, maxZ);
                    wireBatch.addVertex3(maxX, minY, maxZ);
                    wireBatch.addVertex3(maxX, maxY, maxZ);
                    wireBatch.addVertex3(maxX, minY, minZ);
                    wireBatch.addVertex3(maxX, minY, maxZ);
                    wireBatch.addVertex3(maxX, maxY, minZ);
                    wireBatch.addVertex3(maxX, maxY, maxZ);
                    wireBatch.addVertex3(minX, minY, minZ);
                    wireBatch.addVertex3(minX, minY, maxZ);
                    wireBatch.addVertex3(minX, maxY, minZ);
                    wireBatch.addVertex3(minX, maxY, maxZ);
                    wireBatch.addVertex3(minX, minY, minZ);
                    wireBatch.addVertex3(maxX, minY, minZ);
                    wireBatch.addVertex3(minX, maxY, minZ);
                    wireBatch.addVertex3(maxX, maxY, minZ);
                    wireBatch.addVertex3(minX, minY, maxZ);
                    wireBatch.addVertex3(maxX, minY, maxZ);
                    wireBatch.addVertex3(minX, maxY, maxZ);
                    wireBatch.addVertex3(maxX, maxY, maxZ);
                    wireBatch.flush();
                }
            } catch (RenderException rex) {
                throw BoxRenderer.wrapGlException(rex);
            }
        }
    }

    /**
     * Draws a box as faces (fill color) and edges (outline color); a null color skips that part.
     */
    public static void drawSolidBox(double x, double y,
            double z, double width, double height, double depth, double thickness, Color outlineColor, Color fillColor,
            double offsetX, double offsetY, double offsetZ) {
        // Faces are drawn before edges, so the outline lands over the fill.
        if (fillColor != null) {
            GL11.glColor4d((double) ((float) fillColor.getRed() / 255.0f),
                    (double) ((float) fillColor.getGreen() / 255.0f),
                    (double) ((float) fillColor.getBlue() / 255.0f),
                    (double) ((float) fillColor.getAlpha() / 255.0f));
            quadBatch.reset();
            double maxX = x + width - offsetX;
            double minX = x - offsetX;
            double maxY = y + height - offsetY;
            double minY = y - offsetY;
            double maxZ = z + depth - offsetZ;
            double minZ = z - offsetZ;
            // Twelve groups of four vertices cover each face twice. The second pass lists the
            // vertices in reverse order, which gives the opposite winding, so both windings of
            // every face are present.
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(minX, maxY, maxZ);
            quadBatch.addVertex3(minX, minY, maxZ);
            quadBatch.addVertex3(minX, maxY, minZ);
            quadBatch.addVertex3(minX, minY, minZ);
            quadBatch.addVertex3(maxX, maxY, minZ);
            quadBatch.addVertex3(maxX, minY, minZ);
            quadBatch.addVertex3(maxX, maxY, maxZ);
            quadBatch.addVertex3(maxX, minY, maxZ);
            quadBatch.flush();
        }
        if (outlineColor != null) {
            GL11.glColor4d((double) ((float) outlineColor.getRed() / 255.0f),
                    (double) ((float) outlineColor.getGreen() / 255.0f),
                    (double) ((float) outlineColor.getBlue() / 255.0f),
                    (double) ((float) outlineColor.getAlpha() / 255.0f));
            edgeBatch.reset();
            double maxX = x + width - offsetX;
            double minX = x - offsetX;
            double maxY = y + height - offsetY;
            double minY = y - offsetY;
            double maxZ = z + depth - offsetZ;
            double minZ = z - offsetZ;
            // Each consecutive pair is one edge: the bottom loop at minY, the top loop at maxY,
            // then four vertical edges.
            edgeBatch.addVertex3(minX, minY, minZ);
            edgeBatch.addVertex3(maxX, minY, minZ);
            edgeBatch.addVertex3(maxX, minY, minZ);
            edgeBatch.addVertex3(maxX, minY, maxZ);
            edgeBatch.addVertex3(maxX, minY, maxZ);
            edgeBatch.addVertex3(minX, minY, maxZ);
            edgeBatch.addVertex3(minX, minY, maxZ);
            edgeBatch.addVertex3(minX, minY, minZ);
            edgeBatch.addVertex3(minX, maxY, minZ);
            edgeBatch.addVertex3(maxX, maxY, minZ);
            edgeBatch.addVertex3(maxX, maxY, minZ);
            edgeBatch.addVertex3(maxX, maxY, maxZ);
            edgeBatch.addVertex3(maxX, maxY, maxZ);
            edgeBatch.addVertex3(minX, maxY, maxZ);
            edgeBatch.addVertex3(minX, maxY, maxZ);
            edgeBatch.addVertex3(minX, maxY, minZ);
            edgeBatch.addVertex3(minX, minY, minZ);
            edgeBatch.addVertex3(minX, maxY, minZ);
            edgeBatch.addVertex3(maxX, minY, minZ);
            edgeBatch.addVertex3(maxX, maxY, minZ);
            edgeBatch.addVertex3(minX, minY, maxZ);
            edgeBatch.addVertex3(maxX, minY, maxZ);
            edgeBatch.addVertex3(minX, maxY, maxZ);
            edgeBatch.addVertex3(maxX, maxY, maxZ);
            edgeBatch.flush();
        }
    }

    /**
     * Fills a unit cube at the box origin with drawFilledBox's 36-vertex triangle list in
     * entityBox.getColor(); no outline is drawn.
     */
    public static void drawScaledBox(EntityBox entityBox, double offsetX, double offsetY, double offsetZ) {
        BoxRenderer.drawFilledBox(entityBox.x, entityBox.y, entityBox.z, 1.0, 1.0, 1.0, entityBox.getColor(), offsetX,
                offsetY, offsetZ);
    }
}
