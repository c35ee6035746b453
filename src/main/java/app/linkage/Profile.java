package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class Profile {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public UUID getLinkId() {
        if (id == null) {
            return null;
        }
        String plain = id.replace("-", "");
        if (plain.length() != 32) {
            return null;
        }
        return new UUID(Long.parseUnsignedLong(plain.substring(0, 16), 16), Long.parseUnsignedLong(plain.substring(16), 16));
    }
}
