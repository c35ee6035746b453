package app.linkage;

/**
 * The soft shadow under overlay panels: the current colour fading out over 12 units around a
 * rectangle given as x, y, width and height. Between begin and end other drawing stays unshaded;
 * the shadow program is in use only while the overlay is set inactive.
 */
public class ShadowRect extends QuadShader {
    private boolean open;

    public ShadowRect() {
        super("uniform vec4 bounds;\n",
                "    float d = box(vec4(bounds.xy, bounds.xy + bounds.zw), 0.0, 15.0);\n"
                + "    gl_FragColor = vec4(gl_Color.rgb, gl_Color.a * (1.0 - smoothstep(0.0, 12.0, d)));\n");
    }

    public void setBounds(float x, float y, float width, float height) {
        uniform("bounds", x, y, width, height);
    }

    @Override
    public void begin() {
        open = true;
    }

    @Override
    public void end() {
        open = false;
        super.end();
    }

    public void setActive(boolean active) {
        if (!active && open) {
            super.begin();
        } else {
            super.end();
        }
    }

    /** The shadow has one look whatever the panel holds, so the layout flags change nothing. */
    public void configure(boolean empty, boolean extended) {
    }
}
