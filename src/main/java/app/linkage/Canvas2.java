package app.linkage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Draws flat shapes in the current GL context with one colour and line width, inside an optional
 * clip, moved and scaled by a transform that can be reset.
 */
public class Canvas2 {
    private static final float DEFAULT_LINE_WIDTH = 1.0f;

    private Color2 color = Color2.WHITE;
    private float lineWidth = DEFAULT_LINE_WIDTH;
    private boolean transformed;

    public Color2 getColor() {
        return color;
    }

    public void setColor(Color2 color) {
        this.color = color;
        color.apply();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        GL11.glLineWidth(lineWidth);
    }

    /** Ends a stroke with its own width: later lines are drawn at the default width again. */
    public void endStroke() {
        setLineWidth(DEFAULT_LINE_WIDTH);
    }

    public void setSmoothing(boolean smoothing) {
        if (smoothing) {
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
        } else {
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
        }
    }

    /** Fills the inside of the shape, split into triangles. */
    public void fill(Context3 shape) {
        float[] points = shape.getPoints();
        Tessellator tessellator = new PolygonTessellator();
        for (int i = 0; i + 1 < points.length; i += 2) {
            tessellator.addPoint(points[i], points[i + 1]);
        }
        if (!tessellator.computeTriangles()) {
            return;
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        color.apply();
        GL11.glBegin(GL11.GL_TRIANGLES);
        for (int t = 0; t < tessellator.triangleCount(); t++) {
            for (int v = 0; v < 3; v++) {
                float[] point = tessellator.getVertex(t, v);
                GL11.glVertex2f(point[0], point[1]);
            }
        }
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /** Draws the outline of the shape, back to its first point when the shape is closed. */
    public void drawOutline(Context3 shape) {
        float[] points = shape.getPoints();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        color.apply();
        GL11.glBegin(shape.isClosed() ? GL11.GL_LINE_LOOP : GL11.GL_LINE_STRIP);
        for (int i = 0; i + 1 < points.length; i += 2) {
            GL11.glVertex2f(points[i], points[i + 1]);
        }
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    public void drawBounds(Context3 shape) {
        drawOutline(shape);
    }

    public void drawRect(float x, float y, float width, float height) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        color.apply();
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x + width, y);
        GL11.glVertex2f(x + width, y + height);
        GL11.glVertex2f(x, y + height);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    public void fillRect(float x, float y, float width, float height) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        color.apply();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x, y + height);
        GL11.glVertex2f(x + width, y + height);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    public void translate(float x, float y) {
        beginTransform();
        GL11.glTranslatef(x, y, 0.0f);
    }

    public void scale(float x, float y) {
        beginTransform();
        GL11.glScalef(x, y, 1.0f);
    }

    /** Drops every translation and scale made through this canvas since the last reset. */
    public void resetTransform() {
        if (transformed) {
            GL11.glPopMatrix();
            transformed = false;
        }
    }

    /** Drops the transform and the clip. */
    public void reset() {
        resetTransform();
        clearClip();
    }

    /** Limits drawing to the rectangle, in window units from the top left. */
    public void setClip(float x, float y, float width, float height) {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int) x, (int) (Display.getHeight() - y - height), (int) width, (int) height);
    }

    public void clip(float x, float y, float width, float height) {
        setClip(x, y, width, height);
    }

    public void clearClip() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private void beginTransform() {
        if (!transformed) {
            GL11.glPushMatrix();
            transformed = true;
        }
    }
}
