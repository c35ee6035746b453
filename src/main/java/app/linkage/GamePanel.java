package app.linkage;

import java.awt.Color;
import java.util.ArrayList;

public class GamePanel extends DragNode {

    private final ModuleCategory category;
    protected MovableEntity panel;
    private Module selected;
    private boolean finished;

    public GamePanel(ModuleCategory category) {
        this.category = category;
        build();
    }

    public ModuleCategory getCategory() {
        return category;
    }

    @Override
    public String getTitle() {
        return category.getLabel();
    }

    public void build() {
        addPanel(new ToolbarPanel3(this, category.getToken(), category.getLabel()));
    }

    @Override
    public void addChild(Component2 child, Object... constraints) {
        super.addChild(child, constraints);
        if (child instanceof ToolbarSlot) {
            ((ToolbarSlot) child).setOnClick(new Completion((ToolbarSlot) child, this));
        }
    }

    public void addPanel(MovableEntity panel) {
        this.panel = panel;
        add(panel);
    }

    public void setContent(MovableEntity panel) {
        if (this.panel != null) {
            removeChild(this.panel);
        }
        addPanel(panel);
    }

    /** The header entry shown above the module list. */
    public MovableEntity getEntity() {
        return panel;
    }

    public ChildManager getPanel() {
        return getChildManager();
    }

    public void populate() {
        resetResults();
        for (Module module : AppController.current.getBootstrap().getModules()) {
            if (module.getCategory().equals(category)) {
                ToolbarSlot slot = new ToolbarSlot(this, module);
                add(slot);
                slot.rebuildItems();
            }
        }
    }

    public void resetResults() {
        for (Component2 child : new ArrayList<>(getComponents())) {
            if (child instanceof ToolbarSlot) {
                removeChild(child);
            }
        }
        selected = null;
    }

    public void setPalette(Color color) {
        setBackground(color);
    }

    public Object getState() {
        return selected;
    }

    public Module getSelected() {
        return selected;
    }

    public void select(Module module) {
        selected = module;
        relayout();
    }

    public GamePanel setLeftItem(Module module) {
        select(module);
        return this;
    }

    public GamePanel setRightItem(Module module) {
        if (panel instanceof ToolbarPanel3) {
            ((ToolbarPanel3) panel).setRightItem(module);
        }
        return this;
    }

    public boolean isFinished() {
        return finished;
    }

    public void step() {
        finished = !finished;
        for (Component2 child : getComponents()) {
            if (child instanceof ToolbarSlot) {
                child.setVisible(!finished);
            }
        }
        relayout();
    }

    public void finish() {
        relayout();
    }
}
