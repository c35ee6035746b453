package app.linkage;

/**
 * A rounded rectangle in the current colour whose edge fades out over softness; with a positive
 * width only a band that wide inside the edge is drawn.
 */
public class RoundedRectRenderer extends QuadShader {
    public RoundedRectRenderer() {
        super("uniform vec4 bounds;\nuniform float radius;\nuniform float width;\nuniform float softness;\nuniform float corners;\n",
                "    float d = box(bounds, radius, corners);\n"
                + "    float a = inside(d, softness);\n"
                + "    if (width > 0.0) {\n"
                + "        a *= 1.0 - inside(d + width, 1.0);\n"
                + "    }\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * a);\n");
    }

    public void setBounds(float x1, float y1, float x2, float y2) {
        uniform("bounds", x1, y1, x2, y2);
    }

    public void setRadius(float radius) {
        uniform("radius", radius);
    }

    public void setWidth(float width) {
        uniform("width", width);
    }

    public void setSoftness(float softness) {
        uniform("softness", softness);
    }

    public void setCorners(int corners) {
        uniform("corners", corners);
    }

    /** The rectangle's full size; the bounds and radius already give its shape. */
    public void setSize(float width, float height) {
        uniform("size", width, height);
    }
}
