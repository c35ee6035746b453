/*
 * Carries a user id and a display name, and writes them to a ByteBufAccessor as a long followed by
 * a string. read must consume the fields in that same order.
 */
package app.linkage;

public class PlayerInfo implements Packet {
    private String name;
    private long userId;

    public String getName() {
        return this.name;
    }

    public PlayerInfo() {
    }

    @Override
    public void write(ByteBufAccessor buffer) {
        buffer.writeLong(this.userId);
        buffer.writeString(this.name);
    }

    @Override
    public void read(ByteBufAccessor buffer) {
        this.userId = buffer.readLong();
        // The name is read with a limit argument of 16, while write puts no length check on the
        // name.
        this.name = buffer.readString(16);
    }

    public long getUserId() {
        return this.userId;
    }

    /**
     * Takes the id from the sender handle and the name from the separate argument.
     */
    public PlayerInfo(PacketHandle sender, String displayName) {
        this.userId = sender.getId();
        this.name = displayName;
    }
}
