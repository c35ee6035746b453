package app.linkage;

/** A pair typed as "left:right"; a lone name stands for both sides. */
public class SessionConfig {
    private final String left;
    private final String right;

    public SessionConfig(String left, String right) {
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }
}
