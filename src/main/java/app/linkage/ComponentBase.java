package app.linkage;

import org.jetbrains.annotations.Nullable;

public class ComponentBase extends ClickableWidget {
    protected final ScrollPanel model;
    @Nullable
    protected Callout view;
    private static boolean disabled;

    public ComponentBase(ScrollPanel model) {
        this.model = model;
        resetListeners(this::bindView);
    }

    private void bindView() {
        this.view = ModuleManager2.addComponent(this, model, Callout.class);
        this.view.setAutoPlace(true);
    }

    public static boolean isClassEnabled() {
        return !isDisabled();
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static void setDisabled(boolean disabled) {
        ComponentBase.disabled = disabled;
    }

    @Nullable
    public Callout getView() {
        return view;
    }

    public ScrollPanel getModel() {
        return model;
    }

    static {
        if (!isClassEnabled()) {
            setDisabled(true);
        }
    }
}
