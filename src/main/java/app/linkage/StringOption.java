package app.linkage;

/** A stored option whose value is the text of a profile's uuid. */
public class StringOption {
    private String uuid;

    public StringOption(Object value, String id, String className) {
        this.uuid = value == null ? null : value.toString();
    }

    public String getUuidString() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
