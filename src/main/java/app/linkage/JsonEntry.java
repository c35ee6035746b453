/*
 * Produces a JSON object; each implementor decides what includeEmpty changes.
 */
package app.linkage;

import com.google.gson.JsonObject;

public interface JsonEntry {
    JsonObject toJson(boolean includeEmpty);
}
