/*
 * Maps a JSON element to an object holding only a numeric id; null or JSON null input gives null.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class ReviewResponse {
    private static final Gson GSON = new Gson();

    private long id;

    public static ReviewResponse fromJson(JsonElement json) {
        return json == null || json.isJsonNull() ? null : GSON.fromJson(json, ReviewResponse.class);
    }

    public long getId() {
        return id;
    }
}
