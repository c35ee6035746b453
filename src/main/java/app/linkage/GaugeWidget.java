package app.linkage;

/**
 * One rule of an inventory layout in the editor's list, shown by the item it is about: a left
 * click edits the rule, a right click takes it out.
 */
public class GaugeWidget extends ClickableWidget {
    private static final int ICON_SIZE = 16;

    private final Project project;
    private final ConfigBinding rule;
    private Runnable onRemove;

    public GaugeWidget(Project project, ConfigBinding rule) {
        this.project = project;
        this.rule = rule;
        setWidth(ICON_SIZE + 4.0);
        setHeight(ICON_SIZE + 4.0);
    }

    public Project getProject() {
        return project;
    }

    /** The rule the widget shows. */
    public ConfigBinding getContext() {
        return rule;
    }

    public void setOnEdit(Runnable onEdit) {
        setOnClick(onEdit);
    }

    public void setOnRemove(Runnable onRemove) {
        this.onRemove = onRemove;
    }

    @Override
    public void onEvent(CallSiteLinker event) {
        if (event.getHandler() == MouseButton.RIGHT_CLICK) {
            if (onRemove != null && isInside(event.getX(), event.getY())) {
                onRemove.run();
            }
            return;
        }
        super.onEvent(event);
    }

    @Override
    public void paint() {
        super.paint();
        ValueHandle item = rule.getState().getInfo();
        if (item != null) {
            SpriteCache.renderScaled(item, (float) getX() + 2.0F, (float) getY() + 2.0F, ICON_SIZE, ICON_SIZE, 1.0F, 1.0F);
        }
    }
}
