package app.linkage;

/** The server's answer to a {@link UsernameChangePacket}: the outcome, the name now in use and, on cooldown, the wait in milliseconds. */
public class UsernameChangeResult implements Packet {
    private AuthResult status;
    private String username;
    private long cooldownMillis;

    public UsernameChangeResult() {
    }

    public UsernameChangeResult(AuthResult status, String username, long cooldownMillis) {
        this.status = status;
        this.username = username;
        this.cooldownMillis = cooldownMillis;
    }

    public AuthResult getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public long getCooldownMillis() {
        return cooldownMillis;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(status);
        buf.writeString(username);
        buf.writeLong(cooldownMillis);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        status = buf.readEnum(AuthResult.class);
        username = buf.readString(16);
        cooldownMillis = buf.readLong();
    }
}
