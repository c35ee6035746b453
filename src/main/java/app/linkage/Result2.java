/*
 * The no-argument constructor leaves result null for read to fill; write and read use the same
 * single enum field, so both sides share one format.
 */
package app.linkage;

/** The server's answer to a {@link GroupInvite}. */
public class Result2 implements Packet {
    private InviteResult result;

    public Result2() {
    }

    public Result2(InviteResult result) {
        this.result = result;
    }

    public InviteResult getResult() {
        return result;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(result);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        result = buf.readEnum(InviteResult.class);
    }
}
