package app.linkage;

/** Accepts or turns down a friend request, or takes back one that was sent; the server answers with a {@link FriendRequestAnswer}. */
public class FriendRequestUpdate extends BasePacket<FriendRequestAnswer> {
    private long key;
    private boolean accepted;

    public FriendRequestUpdate() {
    }

    public FriendRequestUpdate(long key, boolean accepted) {
        this.key = key;
        this.accepted = accepted;
    }

    public long getKey() {
        return key;
    }

    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeLong(key);
        buf.writeBoolean(accepted);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        key = buf.readLong();
        accepted = buf.readBoolean();
    }
}
