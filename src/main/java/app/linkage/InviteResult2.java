/*
 * Carries one status code through the buffer: write sends it and read restores it, both through
 * the buffer's enum methods.
 */
package app.linkage;

/** The server's answer to a {@link GroupInviteResponse}. */
public class InviteResult2 implements Packet {
    private InviteResultCode status;

    /**
     * Used on the receiving side; status stays null until read fills it.
     */
    public InviteResult2() {
    }

    public InviteResult2(InviteResultCode status) {
        this.status = status;
    }

    public InviteResultCode getStatus() {
        return status;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(status);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        status = buf.readEnum(InviteResultCode.class);
    }
}
