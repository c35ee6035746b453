/*
 * Component2 whose start, stop, reset, update and event hooks do nothing, and whose offset and
 * scale are both zero.
 */
package app.linkage;

public class NoOpOverlay
extends Component2 {
    @Override
    public void onStart() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public double getOffset() {
        return 0.0;
    }

    @Override
    public void onEvent(OverlayEvent event) {
    }

    @Override
    public void onStop() {
    }

    public double getScale() {
        return 0.0;
    }
}
