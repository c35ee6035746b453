package app.linkage;

/** The icon of an indicator: the item of the value it stands for, drawn at three quarters of its size. */
public class SidebarRow extends Component2 {
    private final TextValue value;

    public SidebarRow(StatusIndicator owner, TextValue value) {
        this.value = value;
        setSize(12.0, 12.0);
    }

    @Override
    public void paint() {
        RenderUtils.drawItem(value.getInfo(), 0.75, getX(), getY());
    }
}
