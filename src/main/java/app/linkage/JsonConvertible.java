package app.linkage;

import com.google.gson.JsonObject;

/** Something saved as a JSON object and restored from one. */
public interface JsonConvertible {
    JsonObject toJson();

    void fromJson(JsonObject object);
}
