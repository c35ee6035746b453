package app.linkage;

/** A line of the profiler overlay and the total time it stands for. */
public class ProfileEntry {
    private final String text;
    private final long total;

    public ProfileEntry(String text, long total) {
        this.text = text;
        this.total = total;
    }

    public String getText() {
        return text;
    }

    public long getTotal() {
        return total;
    }
}
