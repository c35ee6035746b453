package app.linkage;

/** A pop-up laid over its owner: as wide as the owner, a given offset below its top. */
public class CenteredLayout extends ProxyWidget {
    private double offset;

    public CenteredLayout(Component2 owner, Component2 content) {
        super(owner, content);
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getOffset() {
        return offset;
    }

    @Override
    public void render() {
        Component2 owner = getSource();
        Component2 content = getContent();
        setBounds(owner.getX(), owner.getY() + offset, owner.getWidth(), content.getHeight());
        content.setX(getX() + (getWidth() - content.getWidth()) / 2.0);
        content.setY(getY());
        super.render();
        if (isVisible()) {
            content.render();
        }
    }
}
