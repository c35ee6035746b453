package app.linkage;

/** Sends a friend request to the player of the given name; the server answers with a {@link FriendRequestResult}. */
public class FriendRequestPacket extends BasePacket<FriendRequestResult> {
    private String name;

    public FriendRequestPacket() {
    }

    public FriendRequestPacket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeString(name);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        name = buf.readString(16);
    }
}
