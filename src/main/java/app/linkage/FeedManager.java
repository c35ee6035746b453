package app.linkage;

import com.google.gson.JsonArray;

/** The news feed the server hands to the add-on. */
public class FeedManager {
    private JsonArray entries = new JsonArray();

    public void load(JsonArray entries) {
        this.entries = entries;
    }
}
