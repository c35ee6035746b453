package app.linkage;

import com.google.gson.JsonObject;
import java.util.Map;

/** A settings profile that can be laid beside the settings in use and shared. */
public class Profile2 extends Host2 {
    private long timestamp = System.currentTimeMillis();

    public Profile2(String name) {
        super(name);
    }

    /** When the profile last changed. */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void putEntry(Module module) {
        super.putEntry(module);
        timestamp = System.currentTimeMillis();
    }

    @Override
    public void dropEntries() {
        super.dropEntries();
        timestamp = System.currentTimeMillis();
    }

    /** Applies the profile to the modules again. */
    public void reload() {
        pushSettings();
    }

    public JsonFieldReport buildPanel(boolean full) {
        return new JsonFieldReport(this, full);
    }

    /** A copy of what the profile holds, module by module. */
    public JsonObject copySnapshot() {
        JsonObject snapshot = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : getEntries().entrySet()) {
            snapshot.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return snapshot;
    }
}
