package app.linkage;

/**
 * A tile that stands for a module: its body is drawn under its children, its layout is refreshed
 * each frame, its fills are reset when the pointer leaves, and it takes clicks only when clickable.
 */
public abstract class BaseModule extends ClickableWidget {
    private boolean clickable;

    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }

    @Override
    public void paint() {
        drawBody();
    }

    public void drawBody() {
    }

    @Override
    public void onMouseLeave() {
        resetFills();
        super.onMouseLeave();
    }

    public void resetFills() {
    }

    @Override
    public void onEvent(CallSiteLinker event) {
        if (clickable) super.onEvent(event);
    }
}
