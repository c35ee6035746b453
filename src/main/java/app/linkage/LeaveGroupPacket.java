package app.linkage;

/** Leaves the party the player is in; the server answers with a {@link GroupOutcome}. */
public class LeaveGroupPacket extends BasePacket<GroupOutcome> {
    @Override
    public void write(ByteBufAccessor buf) {
    }

    @Override
    public void read(ByteBufAccessor buf) {
    }
}
