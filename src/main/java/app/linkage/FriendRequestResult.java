package app.linkage;

/** The server's answer to a {@link FriendRequestPacket}. */
public class FriendRequestResult implements Packet {
    private FriendRequestStatus status;

    public FriendRequestResult() {
    }

    public FriendRequestResult(FriendRequestStatus status) {
        this.status = status;
    }

    public FriendRequestStatus getStatus() {
        return status;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(status);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        status = buf.readEnum(FriendRequestStatus.class);
    }
}
