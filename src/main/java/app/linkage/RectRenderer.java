package app.linkage;

/** The bound texture, cut to a rounded rectangle whose edge fades out over width. */
public class RectRenderer extends QuadShader {
    public RectRenderer() {
        super("uniform vec4 bounds;\nuniform float radius;\nuniform float width;\n",
                "    gl_FragColor = texture2D(image, gl_TexCoord[0].st) * gl_Color;\n"
                + "    gl_FragColor.a *= inside(box(bounds, radius, 15.0), width);\n");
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
}
