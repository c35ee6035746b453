/*
 * A fragment shader that multiplies the bound texture by the vertex colour. Alpha is kept fully
 * inside radius minus width and fades to zero at radius and beyond. The width is clamped to at
 * least 0.5 so the edge never turns hard.
 */
package app.linkage;

/** The bound texture cut to a disc whose rim fades out over width. */
public class TextureRenderer extends QuadShader {
    public TextureRenderer() {
        super("uniform vec2 center;\nuniform float radius;\nuniform float width;\n",
                "    float d = length(position - center) - radius;\n"
                + "    gl_FragColor = texture2D(image, gl_TexCoord[0].st) * gl_Color;\n"
                + "    gl_FragColor.a *= 1.0 - smoothstep(-max(width, 0.5), 0.0, d);\n");
    }

    public void setCenter(float x, float y) {
        uniform("center", x, y);
    }

    public void setRadius(float radius) {
        uniform("radius", radius);
    }

    public void setWidth(float width) {
        uniform("width", width);
    }
}
