/*
 * Draws its border by running a fragment shader over a quad. Each setter uploads one of the four
 * uniforms that the shader source declares, and the shader reads all of them.
 */
package app.linkage;

import java.awt.Color;

/** A band width wide just outside a rounded rectangle given as x, y, width and height. */
public class BorderRenderer extends QuadShader {
    public BorderRenderer() {
        // The first string declares the uniforms and the second is the per-pixel body. The alpha
        // is multiplied by the two inside factors, so the colour shows only in the band.
        super("uniform vec4 bounds;\nuniform vec4 color;\nuniform float radius;\nuniform float width;\n",
                "    float d = box(vec4(bounds.xy, bounds.xy + bounds.zw), radius, 15.0);\n"
                + "    gl_FragColor = vec4(color.rgb, color.a * inside(d - width, 1.0) * (1.0 - inside(d, 1.0)));\n");
    }

    public void setBounds(float x, float y, float width, float height) {
        uniform("bounds", x, y, width, height);
    }

    public void setColor(Color color) {
        // Converts AWT's 0–255 channels to the 0–1 floats the shader uses; for example, red 255
        // becomes 1.0 and alpha 128 becomes about 0.5.
        uniform("color", color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, color.getAlpha() / 255f);
    }

    public void setRadius(float radius) {
        uniform("radius", radius);
    }

    public void setWidth(float width) {
        uniform("width", width);
    }
}
