/*
 * Fills a quad through QuadShader with a fragment body that fades alpha near the circle's rim. The
 * setters pass their values to the uniforms declared in the first string, by name.
 */
package app.linkage;

/** A disc in the current colour whose rim fades out over width. */
public class OutlineRenderer extends QuadShader {
    public OutlineRenderer() {
        // Alpha follows 1 - smoothstep(-w, 0, d), where d is the distance past the radius and w is
        // at least 0.5. With radius 10 and width 2, a pixel 9 away gets d = -1 and half the
        // colour's alpha, while pixels at or beyond the rim get none.
        super("uniform vec2 center;\nuniform float radius;\nuniform float width;\n",
                "    float d = length(position - center) - radius;\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * (1.0 - smoothstep(-max(width, 0.5), 0.0, d)));\n");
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
