package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A game profile named in a sign-in answer. */
public class Profile {
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
