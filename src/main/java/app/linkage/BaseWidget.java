package app.linkage;

/**
 * A widget drawn on a display host. The host hands it the pointer: presses, releases, moves and
 * drags, each with the pointer's screen position.
 */
public abstract class BaseWidget {
    protected final DisplayHost host;

    protected BaseWidget(DisplayHost host) {
        this.host = host;
    }

    public abstract void render(DisplayHost host, Canvas2 canvas);

    public abstract void onBoundsChanged(int x, int y);

    public abstract int getLeft();

    public abstract int getTop();

    public abstract int getWidth();

    public abstract int getHeight();

    public void onTouchDown(int pointer, int screenX, int screenY) {
    }

    public void onMouseMove(int pointer, int screenX, int screenY) {
    }

    public void updateHover(int oldX, int oldY, int screenX, int screenY) {
    }

    public void onBoundsChangedFull(int oldX, int oldY, int screenX, int screenY) {
    }

    protected void onPress() {
    }
}
