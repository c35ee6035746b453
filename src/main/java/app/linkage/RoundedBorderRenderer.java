package app.linkage;

/**
 * A border thickness wide around a rounded rectangle (bounds grown by the corner radius), with a
 * glow at half strength fading out over spread beyond it.
 */
public class RoundedBorderRenderer extends QuadShader {
    public RoundedBorderRenderer() {
        super("uniform vec4 bounds;\nuniform vec3 params;\n",
                "    float d = box(bounds, params.x, 15.0);\n"
                + "    float band = inside(d - params.z, 1.0) * (1.0 - inside(d, 1.0));\n"
                + "    float glow = d > params.z ? 0.5 * (1.0 - smoothstep(params.z, params.z + max(params.y, 0.5), d)) : 0.0;\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * max(band, glow));\n");
    }

    public void setBounds(float x1, float y1, float x2, float y2) {
        uniform("bounds", x1, y1, x2, y2);
    }

    public void setParams(float cornerRadius, float spread, float thickness) {
        uniform("params", cornerRadius, spread, thickness);
    }
}
