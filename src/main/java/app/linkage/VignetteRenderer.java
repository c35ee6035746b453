/*
 * Fragment shader with black output whose alpha is strength * smoothstep(radius, radius +
 * softness, distance from center). For example, radius 0.3, softness 0.2 and distance 0.4 give
 * strength * 0.5.
 */
package app.linkage;

/** Darkens towards the edges: clear within the radius, reaching strength over softness beyond it. */
public class VignetteRenderer extends QuadShader {
    public VignetteRenderer() {
        super("uniform vec2 center;\nuniform float radius;\nuniform float softness;\nuniform float strength;\n",
                "    float r = length(position - center);\n"
                + "    gl_FragColor = vec4(0.0, 0.0, 0.0, strength * smoothstep(radius, radius + softness, r));\n");
    }

    public void setCenter(float x, float y) {
        // The uniform names must match those declared in the constructor's first string.
        uniform("center", x, y);
    }

    public void setRadius(float radius) {
        // GLSL leaves smoothstep undefined when softness is 0 or less.
        uniform("radius", radius);
    }

    public void setSoftness(float softness) {
        uniform("softness", softness);
    }

    public void setStrength(float strength) {
        uniform("strength", strength);
    }
}
