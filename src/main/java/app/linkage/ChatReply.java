package app.linkage;

/** The server's answer to a {@link ChatMessagePacket}: the message as it was delivered. */
public class ChatReply implements Packet {
    private String message;

    public ChatReply() {
    }

    public ChatReply(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeString(message);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        message = buf.readString(ChatMessagePacket.MAX_LENGTH);
    }
}
