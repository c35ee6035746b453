/*
 * Immutable pair of a label string and a long timestamp, both fixed at construction and exposed
 * only through getters.
 */
package app.linkage;

public class TimedLabel {
    private final String label;
    private final long timestamp;

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getLabel() {
        return this.label;
    }

    public TimedLabel(String string, long l) {
        this.label = string;
        this.timestamp = l;
    }
}
