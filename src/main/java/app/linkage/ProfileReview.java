/*
 * Reads a review record from JSON with Gson, keeping only its numeric id; a missing element or a
 * JSON null gives null.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class ProfileReview {
    private static final Gson GSON = new Gson();

    private long id;

    public static ProfileReview fromJson(JsonElement json) {
        return json == null || json.isJsonNull() ? null : GSON.fromJson(json, ProfileReview.class);
    }

    public long getId() {
        return id;
    }
}
