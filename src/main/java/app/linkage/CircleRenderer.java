/*
 * Shades an antialiased ring. Alpha is 1 between the inner radius (outer minus thickness) and the
 * outer radius, and fades to 0 across the softness width at each edge, with a softness never below
 * 0.5. For example, size (10, 2) and radius 1 give full alpha for distances 8 to 9, fading over
 * 7–8 and 9–10.
 */
package app.linkage;

/** A ring: outer radius and thickness from setSize, edges softened over the radius value. */
public class CircleRenderer extends QuadShader {
    public CircleRenderer() {
        super("uniform vec2 center;\nuniform vec2 size;\nuniform float radius;\n",
                "    float r = length(position - center);\n"
                + "    float soft = max(radius, 0.5);\n"
                + "    float inner = size.x - size.y;\n"
                + "    float a = (1.0 - smoothstep(size.x - soft, size.x, r)) * smoothstep(inner - soft, inner, r);\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * a);\n");
    }

    public void setCenter(float x, float y) {
        uniform("center", x, y);
    }

    public void setSize(float outerRadius, float thickness) {
        uniform("size", outerRadius, thickness);
    }

    /**
     * The radius uniform is the edge softness, not a size.
     */
    public void setRadius(float softness) {
        uniform("radius", softness);
    }
}
