package app.linkage;

/** The profile editor's settings view: the settings of the chosen module beside the profile's values. */
public class SceneView extends ShadowPainter {
    private JsonFieldReport provider;

    public SceneView() {
        super(206.0, 160.0);
    }

    public void setProvider(JsonFieldReport provider) {
        this.provider = provider;
        removeAll();
    }

    public void render(JsonOverrideSet set) {
        removeAll();
        for (ValueTracker<?, ?> tracker : set.getItems()) {
            ValueNodeView view = new ValueNodeView(provider, set, tracker);
            view.setWidth(getWidth() - 5.0);
            add(view);
        }
    }
}
