package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** The widgets that take clicks; they are components in every other respect. */
public abstract class ClickableWidget extends Component2 {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean clickable = true;

    /** Whether a click runs the widget's listeners. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void addClickListener(Runnable listener) {
        addListener(listener);
    }

    public List<Runnable> getListeners() {
        return listeners;
    }

    /** Makes the listener the only one run on a click. */
    public void resetListeners(Runnable listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void setOnPress(Runnable listener) {
        resetListeners(listener);
    }

    public void setOnClick(Runnable listener) {
        resetListeners(listener);
    }

    public void setAction(Runnable listener) {
        resetListeners(listener);
    }

    public void setClickHandler(Runnable listener) {
        resetListeners(listener);
    }

    public void setCallback(Runnable callback) {
        resetListeners(callback);
    }

    public ClickableWidget setListener(WidgetListener listener) {
        resetListeners(() -> listener.onClick(this));
        return this;
    }

    /** A click inside the widget runs its listeners, then the widget's own click hooks. */
    @Override
    public void onEvent(CallSiteLinker event) {
        if (clickable && isInside(event.getX(), event.getY())) {
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        }
        super.onEvent(event);
    }
}
