/*
 * A panel titled Presets. Its init clears the children, adds the input panel and one label per
 * event-bus preset reading name > alias, then relays out. The constructor runs init once.
 */
package app.linkage;

public class ToggleItem extends DragNode {

    private final ConfigPanel input = new ConfigPanel("");

    public ToggleItem() {
        init();
    }

    @Override
    public String getTitle() {
        return "Presets";
    }

    @Override
    public void init() {
        clearChildren();
        add(input);
        for (Setting2 preset : AppController.current.getEventBus().getPresets()) {
            add(new TextLabel2(preset.getName2() + " > " + preset.getAlias(), 0.75));
        }
        relayout();
    }
}
