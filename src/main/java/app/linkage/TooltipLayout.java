package app.linkage;

/** A panel of entries shown next to the element it belongs to, as a tooltip is. */
public class TooltipLayout<T extends Component2> extends ScrollPanel {
    private final T anchor;
    private Descriptor2 host;

    public TooltipLayout(T anchor) {
        this.anchor = anchor;
    }

    public T getAnchor() {
        return anchor;
    }

    /** With wrapping the entries flow in rows, else they stand in a column. */
    public void setWrapping(boolean wrapping) {
        setChildManager(wrapping ? new FlowLayout(this) : new ChildManager(this));
    }

    public void setMaxWidth(double maxWidth) {
        setWidth(Math.min(getWidth(), maxWidth));
    }

    public Descriptor2 getHost() {
        return host;
    }

    public void setHost(Descriptor2 host) {
        this.host = host;
    }
}
