package app.linkage;

import com.google.gson.JsonObject;

/** Reads a text value of saved JSON, which may be stored encoded. */
public final class TextResolver {
    private TextResolver() {
    }

    public static String resolve(String stored) {
        JsonObject holder = new JsonObject();
        holder.addProperty("value", stored);
        return JsonFields.getDecodedStringOrEmpty(holder, "value");
    }
}
