/*
 * Carries a chat message to a friend: the receiver's id as a long, then the text. write and read
 * must keep that order of fields, and read limits the string to MAX_LENGTH, the limit that
 * ChatReply also reads with.
 */
package app.linkage;

/** A chat message to a friend; the server answers with a {@link ChatReply}. */
public class ChatMessagePacket extends BasePacket<ChatReply> {
    static final int MAX_LENGTH = 256;
    private long receiverId;
    private String message;

    /**
     * The no-argument form leaves both fields empty until read fills them.
     */
    public ChatMessagePacket() {
    }

    public ChatMessagePacket(PacketHandle receiver, String message) {
        this.receiverId = receiver.getId();
        this.message = message;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeLong(receiverId);
        buf.writeString(message);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        receiverId = buf.readLong();
        message = buf.readString(MAX_LENGTH);
    }
}
