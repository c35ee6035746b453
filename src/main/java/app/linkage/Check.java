package app.linkage;

/**
 * The module that keeps the mode chosen in the options menu; its buttons read and set it.
 */
public class Check extends DragNode {
    private Mode mode;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public String getTitle() {
        return "Check";
    }
}
