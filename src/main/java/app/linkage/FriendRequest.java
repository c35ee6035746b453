package app.linkage;

/** A friend request between two profiles: the one who sent it and the one it was sent to. */
public class FriendRequest {
    private final long key;
    private final PacketHandle primary;
    private final PacketHandle secondary;

    public FriendRequest(ByteBufAccessor buf) {
        this.key = buf.readLong();
        this.primary = new PacketHandle(buf);
        this.secondary = new PacketHandle(buf);
    }

    public void write(ByteBufAccessor buf) {
        buf.writeLong(this.key);
        this.primary.write(buf);
        this.secondary.write(buf);
    }

    public long getKey() {
        return this.key;
    }

    public PacketHandle getPrimary() {
        return this.primary;
    }

    public PacketHandle getSecondary() {
        return this.secondary;
    }
}
