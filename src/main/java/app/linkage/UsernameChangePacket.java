package app.linkage;

/** Asks for a new user name on the social server; the server answers with a {@link UsernameChangeResult}. */
public class UsernameChangePacket extends BasePacket<UsernameChangeResult> {
    private String username;

    public UsernameChangePacket() {
    }

    public UsernameChangePacket(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeString(username);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        username = buf.readString(16);
    }
}
