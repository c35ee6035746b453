/*
 * A 100 by 100 painter that holds one PulsingOrbs child.
 */
package app.linkage;

public class StatusOverlay2 extends ShadowPainter {

    public StatusOverlay2() {
        super(100.0, 100.0);
        add(new PulsingOrbs());
    }
}
