/*
 * Each setter writes one uniform by name. The fragment keeps the current colour and scales its
 * alpha by the shader's inside test, applied to box of the bounds, radius and corners.
 */
package app.linkage;

/** A rounded rectangle, filled, whose edge fades out over width. */
public class ShadowRenderer extends QuadShader {
    public ShadowRenderer() {
        super("uniform vec4 bounds;\nuniform float radius;\nuniform float width;\nuniform float corners;\n",
                "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * inside(box(bounds, radius, corners), width));\n");
    }

    /**
     * Takes two corners, not a width and height. The bounds reach box as they stand.
     */
    public void setBounds(float x1, float y1, float x2, float y2) {
        uniform("bounds", x1, y1, x2, y2);
    }

    public void setRadius(float radius) {
        uniform("radius", radius);
    }

    public void setWidth(float width) {
        uniform("width", width);
    }

    public void setCorners(int corners) {
        uniform("corners", corners);
    }
}
