package app.linkage;

/** A title and its text, waiting in a queue to be shown. */
public class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
