package app.linkage;

/** Starts a party led by the player; the server answers with a {@link GroupOutcome}. */
public class CreateGroupPacket extends BasePacket<GroupOutcome> {
    @Override
    public void write(ByteBufAccessor buf) {
    }

    @Override
    public void read(ByteBufAccessor buf) {
    }
}
