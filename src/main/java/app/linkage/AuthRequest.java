/*
 * Immutable request body carrying an agent, a username and a password for Gson to serialize, plus
 * a client token. The three shorter constructors all delegate to the four-argument one, which
 * defaults the token to an empty string and the agent to a new default Agent.
 */
package app.linkage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthRequest
        implements ConfigSource
{
    @SerializedName(value="agent")
    @Expose
    private final Agent agent;
    @SerializedName(value="username")
    @Expose
    private final String username;
    @SerializedName(value="password")
    @Expose
    private final String password;
    /**
     * Both Expose flags are false, so Gson leaves this field out in both directions whenever it is
     * set to honour Expose annotations.
     */
    @SerializedName(value="clientToken")
    @Expose(serialize = false, deserialize = false)
    private final String clientToken;
    
    public AuthRequest(final String username, final String password) {
        this(username, password, "", new Agent());
    }
    
    public AuthRequest(final String username, final String password, final String clientToken) {
        this(username, password, clientToken, new Agent());
    }
    
    public AuthRequest(final String username, final String password, final Agent agent) {
        this(username, password, "", agent);
    }
    
    public AuthRequest(final String username, final String password, final String clientToken, final Agent agent) {
        this.agent = agent;
        this.username = username;
        this.password = password;
        this.clientToken = clientToken;
    }
}
