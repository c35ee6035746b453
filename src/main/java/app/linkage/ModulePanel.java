package app.linkage;

/** The profile editor's list of modules: one row per module of the profile report; a click shows its settings. */
public class ModulePanel extends ShadowPainter {
    private JsonFieldReport model;
    private JsonOverrideSet selected;
    private boolean changedOnly;

    public ModulePanel() {
        super(120.0, 182.0);
    }

    public void setModel(JsonFieldReport model) {
        this.model = model;
        this.selected = null;
        rebuildModules();
    }

    /** Switches between all modules and only those whose settings differ from the profile. */
    public void toggleRunning() {
        changedOnly = !changedOnly;
        rebuildModules();
    }

    public void rebuildModules() {
        removeAll();
        if (model == null) {
            return;
        }
        for (JsonOverrideSet set : model.getSortedEntries(changedOnly)) {
            TextLabel2 row = new TextLabel2(set.getName(), 0.8);
            row.setFillColor(set == selected ? Palette.ACCENT : null);
            row.setOnClick(() -> {
                SceneView2 editor = ModuleManager2.getModule(SceneView2.class);
                if (editor != null) {
                    editor.forwardEvent(set);
                } else {
                    selectModule(set);
                }
            });
            add(row);
        }
    }

    public void selectModule(JsonOverrideSet set) {
        selected = set;
        rebuildModules();
    }

    public JsonOverrideSet getSelected() {
        return selected;
    }
}
