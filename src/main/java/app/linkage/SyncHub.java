package app.linkage;

import com.google.gson.JsonArray;

/** The module states the server hands to the add-on. */
public class SyncHub {
    private JsonArray modules = new JsonArray();

    public void applyJson(JsonArray modules) {
        this.modules = modules;
    }
}
