package app.linkage;

/** The server's answer to a {@link FriendRequestUpdate}: the state the request is in now. */
public class FriendRequestAnswer implements Packet {
    private RequestStatus status;

    public FriendRequestAnswer() {
    }

    public FriendRequestAnswer(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getStatus() {
        return status;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(status);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        status = buf.readEnum(RequestStatus.class);
    }
}
