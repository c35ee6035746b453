/*
 * Draws a marker for a ping. It highlights the world block under the ping's coordinates with a
 * translucent face box and an outlined edge box, and it draws the owner's name under a small
 * rounded badge. onUpdate sets up the GL state and the translation, then calls drawBoxFaces and
 * drawBoxEdges, and restores that state afterwards. A static mode field is reached through
 * getMode, setMode and getModeCode.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class BlockOutlineRenderer extends Ping {
    /**
     * Static value shared by every instance. It is read by getMode and getModeCode and written
     * only through setMode.
     */
    private static int mode;
    static {
        if (BlockOutlineRenderer.getMode() != 0) {
            BlockOutlineRenderer.setMode(117);
        }
    }

    public static int getMode() {
        return mode;
    }

    @Override
    public BlockPos2 createModel() {
        // The int casts truncate toward zero, while onUpdate floors. For x = -0.5 this gives 0
        // here but block -1 there, so the two agree only for non-negative coordinates.
        return BlockPos2.of((int) this.getX(), (int) this.getY(), (int) this.getHeading());
    }

    @Override
    public void onUpdate() {
        // The heading value is floored and used as the block's z coordinate, both for the lookup
        // and for the translation below.
        double blockX = MathHelper.floor(this.getX());
        double blockY = MathHelper.floor(this.getY());
        double blockZ = MathHelper.floor(this.getHeading());
        BlockType2 blockType = GameClient.getWorld().getBlockAt(blockX, blockY, blockZ);
        try {
            // Nothing is drawn when there is no block or the block is air, so no GL state is
            // changed in that case.
            if (blockType == null) return;
            if (blockType.isAir()) {
                return;
            }
        }
        catch (HookException hookException) {
            throw BlockOutlineRenderer.rethrow(hookException);
        }
        GL11.glPushMatrix();
        // Each enable, disable and depth-mask change here is undone in reverse near the end of the
        // method. A return placed between the push and the pop would leave that state and the
        // matrix stack unbalanced.
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glLineWidth(2.0f);
        GL11.glDisable(3553);
        // Depth writes are switched off while the translucent faces and edges are drawn, and
        // switched back on after the edges.
        GlState.setDepthMask(false);
        // Subtracting the render view position first moves drawing into view-relative space. The
        // second translate then puts the origin at the block's minimum corner, so a unit box
        // covers exactly that block.
        GL11.glTranslated(-GameClient.getRenderView().getX(), -GameClient.getRenderView().getY(), -GameClient.getRenderView().getZ());
        GL11.glTranslated(blockX, blockY, blockZ);
        GLColor.getScaledWidth();
        Color faceColor = Color.red;
        Color edgeColor = Color.red;
        // The faces use a fixed alpha of 0.6, whatever the colour's own alpha is. The edges below
        // use the colour's own alpha, which is fully opaque for red.
        GL11.glColor4f(faceColor.getRed() / 255.0f, faceColor.getGreen() / 255.0f, faceColor.getBlue() / 255.0f, 0.6f);
        // The face box reaches 0.001 beyond the block on every side, and the edge box below
        // reaches 0.002 beyond it. This puts both slightly outside the block's own surfaces, and
        // the lines slightly outside the faces.
        BoundingBox faceBox = BoundingBox.create(-0.001, -0.001, -0.001, 1.001, 1.001, 1.001);
        this.drawBoxFaces(faceBox);
        GL11.glColor4f(edgeColor.getRed() / 255.0f, edgeColor.getGreen() / 255.0f, edgeColor.getBlue() / 255.0f, edgeColor.getAlpha() / 255.0f);
        GL11.glLineWidth(2.0f);
        BoundingBox unitBox = BoundingBox.create(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
        BoundingBox edgeBox = unitBox.expand(0.002f, 0.002f, 0.002f);
        this.drawBoxEdges(edgeBox);
        GlState.setDepthMask(true);
        GLColor.getScaledHeight();
        GL11.glEnable(3553);
        GL11.glDisable(3042);
        GL11.glDisable(2848);
        GL11.glPopMatrix();
    }

    public static int getModeCode() {
        int currentMode = getMode();
        try {
            // Returns 23 only when mode is 0. Every other mode value returns 0.
            if (currentMode == 0) return 23;
            return 0;
        }
        catch (HookException hookException) {
            throw BlockOutlineRenderer.rethrow(hookException);
        }
    }

    /**
     * Hands back the same exception so the caller can write "throw rethrow(e)".
     */
    private static HookException rethrow(HookException exception) {
        return exception;
    }

    public BlockOutlineRenderer(PingTarget pingTarget, double[] array) {
        super(pingTarget, array);
    }

    public void drawBoxFaces(BoundingBox box) {
        // The 24 vertices form six groups of four corners, one group per face of the box: bottom,
        // top, min-z, max-x, max-z and min-x in that order.
        GL11.glBegin(7);
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glEnd();
    }

    @Override
    public void onStateChanged(boolean enabled) {
        // The colour comes from the owner's team and is used for both the badge and the name.
        Color color = TeamColors.colorOf(this.getOwner());
        double size = 12.0;
        double centerX = 0.0;
        double centerY = 0.0;
        // With size 12, halfSize is 6. The badge's left edge is at -6 and its top is at -6 - 8 =
        // -14, and the name is drawn at y = 0 + 6 - 6 = 0.
        double halfSize = size / 2.0;
        RenderUtils.drawRoundedRectCircle((float) (centerX - halfSize), (float) (centerY - halfSize - 8.0), (float) size, 6.0f, 1.0f, color);
        AppController.current.getMonitor().getFont(1.0, false).drawText(this.getOwnerName(), centerX, centerY + halfSize - 6.0, color);
    }

    public void drawBoxEdges(BoundingBox box) {
        // The vertices are read as consecutive pairs, and each pair is one of the box's 12 edges:
        // four on the bottom, four vertical, four on the top.
        GL11.glBegin(1);
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glEnd();
    }

    public static void setMode(int mode) {
        BlockOutlineRenderer.mode = mode;
    }
}
