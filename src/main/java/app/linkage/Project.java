/*
 * Holds a layout's title, read from the "title" field of a JSON object and written back as the
 * only field of toJson; a missing title becomes an empty string, and the full flag is not read.
 */
package app.linkage;

import com.google.gson.JsonObject;

/** A saved inventory layout, kept by {@link EntryList2} under its title. */
public class Project {
    private String title;

    public Project(JsonObject json) {
        String stored = JsonFields.getString(json, "title");
        this.title = stored == null ? "" : stored;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JsonObject toJson(boolean full) {
        JsonObject json = new JsonObject();
        json.addProperty("title", title);
        return json;
    }
}
