package app.linkage;

/** The server's answer to a change of the player's party. */
public class GroupOutcome implements Packet {
    private OutcomeCode code;

    public GroupOutcome() {
    }

    public GroupOutcome(OutcomeCode code) {
        this.code = code;
    }

    public OutcomeCode getCode() {
        return code;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeEnum(code);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        code = buf.readEnum(OutcomeCode.class);
    }
}
