package app.linkage;

/**
 * A rounded square about the centre (half size origin.y, corner origin.x) with an edge fading over
 * the radius, its alpha running from the first size value at the top to the second at the bottom.
 */
public class GradientRenderer extends QuadShader {
    public GradientRenderer() {
        super("uniform vec2 center;\nuniform vec2 origin;\nuniform vec2 size;\nuniform float radius;\n",
                "    float d = box(vec4(center - origin.y, center + origin.y), origin.x, 15.0);\n"
                + "    float extent = origin.x + origin.y;\n"
                + "    float t = clamp((position.y - center.y + extent) / (2.0 * extent), 0.0, 1.0);\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * inside(d, radius) * mix(size.x, size.y, t));\n");
    }

    public void setCenter(float x, float y) {
        uniform("center", x, y);
    }

    public void setOrigin(float corner, float half) {
        uniform("origin", corner, half);
    }

    public void setSize(float start, float end) {
        uniform("size", start, end);
    }

    public void setRadius(float radius) {
        uniform("radius", radius);
    }
}
