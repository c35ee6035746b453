/*
 * Holds an account's id, name and expiry, copied from an OnlineAccount or read from JSON by Gson.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Date;

public class Account {
    private static final Gson GSON = new Gson();

    private long id;
    private String name;
    private Date expiry;

    public static Account from(OnlineAccount online) {
        Account account = new Account();
        account.id = online.getId();
        account.name = online.getName();
        account.expiry = online.getExpiry();
        return account;
    }

    public static Account fromJson(JsonElement json) {
        // A missing or JSON-null element gives null rather than an empty account; any other
        // element is mapped by field name onto id, name and expiry.
        return json == null || json.isJsonNull() ? null : GSON.fromJson(json, Account.class);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getExpiry() {
        return expiry;
    }
}
