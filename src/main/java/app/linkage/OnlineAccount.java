/*
 * Holds the signed-in account's id, name and expiry date as the server sends them. Gson fills
 * these private fields by reflection, matching JSON keys to field names, so the JSON must use the
 * keys id, name and expiry.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Date;

/** The signed-in user's account as the server reports it. */
public class OnlineAccount {
    private static final Gson GSON = new Gson();

    private long id;
    private String name;
    private Date expiry;

    /**
     * Returns null both for a missing element and for a JSON null, so callers get no account
     * instead of one with empty fields.
     */
    public static OnlineAccount parse(JsonElement json) {
        return json == null || json.isJsonNull() ? null : GSON.fromJson(json, OnlineAccount.class);
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    Date getExpiry() {
        return expiry;
    }
}
