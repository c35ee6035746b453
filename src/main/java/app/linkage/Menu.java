/*
 * Builds one screen. The constructor titles the child manager and adds a transparent container,
 * and addRow puts entries into that container. group builds a titled sub-panel whose entries are
 * also recorded in items. Each update call relays the layout before the base update runs. The
 * nested Toolbar keeps labels, a message with an error flag, and a list of actions that a click
 * runs.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the add-on: a titled panel whose rows of entries sit in its container, with a
 * toolbar for labels and short messages, and pop-ups laid over it.
 */
public class Menu extends DragNode {
    private final String title;
    private final String subtitle;
    private final Toolbar toolbar = new Toolbar();
    private final ShadowPainter container = new ShadowPainter(0.0, 0.0);
    /**
     * Holds only entries passed through group. Entries added with addRow are not recorded here.
     */
    private final List<Component2> items = new ArrayList<>();
    private Menu parentMenu;
    private ProxyWidget layout;

    public Menu(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        getChildManager().setTitle(title);
        container.setOpaque(false);
        add(container);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ShadowPainter getContainer() {
        return container;
    }

    public List<Component2> getItems() {
        return items;
    }

    public Menu getParentMenu() {
        return parentMenu;
    }

    public void setParentMenu(Menu parentMenu) {
        this.parentMenu = parentMenu;
    }

    /** Adds entries to the container, one under the other. */
    public void addRow(Component2... row) {
        for (Component2 component : row) {
            // Entries are added straight to the container. They are not added to items.
            container.add(component);
        }
    }

    /** A titled group of entries; its entries count among the screen's items. */
    public Component2 group(String name, Component2... entries) {
        ShadowPainter group = new ShadowPainter(0.0, 0.0);
        group.setOpaque(false);
        group.getChildManager().setTitle(name);
        for (Component2 entry : entries) {
            group.add(entry);
            items.add(entry);
        }
        // The group is not placed in the container. Pass it to addRow to show it.
        return group;
    }

    /** Enables or disables the entries for the screen's state; called each frame. */
    public void updateVisibility() {
        // All this does is relayout, so visibility follows whatever that relayout applies.
        relayout();
    }

    @Override
    public void update() {
        // The layout is refreshed before the base update, so the base update works on the new
        // arrangement.
        updateVisibility();
        super.update();
    }

    public void invalidateLayout() {
        relayout();
    }

    public void setFixedWidth(double width) {
        // Setting the minimum as well keeps the layout from shrinking the screen below this width.
        setWidth(width);
        setMinWidth(width);
    }

    public void setClosable(boolean closable) {
        getChildManager().setClosable(closable);
    }

    public void showTask(ProxyWidget task) {
        task.show(this, task);
    }

    public Point getAnchor() {
        // The casts drop the fraction of the position and the size.
        return new Point((int) getX(), (int) getY());
    }

    public Dimension getExtent() {
        return new Dimension((int) getWidth(), (int) getHeight());
    }

    static void setLayout(Menu menu, ProxyWidget layout) {
        menu.layout = layout;
    }

    static ProxyWidget layoutOf(Menu menu) {
        return menu.layout;
    }

    /** The strip along the screen's bottom: labels and a short message; a click on it runs its actions. */
    public static class Toolbar extends ClickableWidget {
        private final List<TextLabel2> labels = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();
        /**
         * An empty message means none, and paint then draws no text.
         */
        private String message = "";
        private boolean error;
        private float opacity = 1.0F;

        public Toolbar() {
            // The widget's listener runs every registered action.
            addListener(this::runActions);
        }

        public void addLabel(TextLabel2 label) {
            labels.add(label);
            addChild(label);
        }

        public List<Runnable> getActions() {
            return actions;
        }

        public void showMessage(String message, boolean error) {
            this.message = message;
            this.error = error;
        }

        public String getMessage() {
            return message;
        }

        public void clear() {
            // Clears the error flag as well, so the next message starts out as plain text.
            message = "";
            error = false;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
            // The value is kept for the message colour and is also applied to the widget as a
            // whole.
            setAlpha(opacity);
        }

        private void runActions() {
            // Iterating over a copy lets an action add or remove actions while the list is being
            // run.
            for (Runnable action : new ArrayList<>(actions)) {
                action.run();
            }
        }

        @Override
        public void paint() {
            super.paint();
            if (!message.isEmpty()) {
                Color color = error ? Palette.NEGATIVE : Palette.TEXT;
                // The message is drawn at scale 0.75, inset 2 from the corner. Its alpha is
                // opacity times 255, truncated, so 0.5 gives 127.
                getTextRenderer(0.75).drawString(message, getX() + 2.0, getY() + 2.0,
                        new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255 * opacity)));
            }
        }
    }
}
