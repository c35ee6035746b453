package app.linkage;

/** The body of a chat card: the text of one message. */
public class StaticLabel extends AbstractPanel {
    public StaticLabel(String text) {
        addChildren(new WrappedTextBlock(text, 0.8));
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
