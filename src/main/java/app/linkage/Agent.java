/*
 * Gson-mapped value holding an agent name and version number; the no-argument constructor takes
 * the name from Constants.get(7788) and fixes the version at 1.
 */
package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Agent {
    @SerializedName(value="name")
    @Expose
    private final String name;
    @SerializedName(value="version")
    @Expose
    private final int version;

    public Agent(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public int getVersion() {
        return this.version;
    }

    public Agent() {
        this(Constants.get(7788), 1);
    }
}
