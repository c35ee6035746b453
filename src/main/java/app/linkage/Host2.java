/*
 * Holds a named settings profile: each module's saved JSON under the module's name, a dirty flag
 * and an optional link id. putEntry and dropEntries change the map and mark it dirty, while
 * pushSettings writes the saved entries back into the running modules.
 */
package app.linkage;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Host2 {

    /**
     * Keeps insertion order; putting a module whose name is already present replaces its entry but
     * keeps its place.
     */
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private String name;
    private boolean dirty;
    private UUID linkId;

    public Host2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** The id of the shared copy of this profile, or null while it is not shared. */
    public UUID getLinkId() {
        return linkId;
    }

    public void setLinkId(UUID linkId) {
        this.linkId = linkId;
    }

    public void putEntry(Module module) {
        entries.put(module.getName(), module.toJson());
        dirty = true;
    }

    /** The saved state of each module, by the module's name. */
    public Map<String, JsonObject> getEntries() {
        // The live map is returned, so changes made through it do not set the dirty flag.
        return entries;
    }

    public void dropEntries() {
        entries.clear();
        dirty = true;
    }

    /**
     * Modules with no saved entry keep their settings, and entries whose name matches no current
     * module are skipped.
     */
    public void pushSettings() {
        for (Module module : AppController.current.getModuleManager().getModules()) {
            JsonObject entry = entries.get(module.getName());
            if (entry != null) {
                module.writeConfig(entry);
            }
        }
    }
}
