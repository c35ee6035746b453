package app.linkage;

/** A labelled widget that shows the state of a list setting; it can be selected and folded. */
public abstract class StatusOverlay extends Component2 {
    private final DataSource<?, ?> source;
    private String label = "";
    private boolean selected;
    private boolean expanded = true;

    public StatusOverlay(DataSource<?, ?> source) {
        this.source = source;
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
