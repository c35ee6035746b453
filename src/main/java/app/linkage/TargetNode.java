package app.linkage;

/**
 * The text of a chat line inside the game's chat packet. Reading and writing it needs the game,
 * which is not here.
 */
public class TargetNode {
    private final Object payload;

    public TargetNode(Object payload) {
        this.payload = payload;
    }

    public String getTarget() {
        throw new IllegalStateException("no game is running to read the chat line of " + payload);
    }

    public void setTarget(String text) {
        throw new IllegalStateException("no game is running to write the chat line of " + payload);
    }
}
