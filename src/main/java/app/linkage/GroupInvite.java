package app.linkage;

/**
 * <p>
 * Sent by the group leader to invite a player to join
 * a group.
 * </p>
 *
 */
public class GroupInvite extends BasePacket<Result2> {

	// Handle id to invite
	private long id;

	public GroupInvite() {
	}

	public GroupInvite(PacketHandle handle) {
		id = handle.getId();
	}

	public long getInviteeId() {
		return id;
	}

	/**
	 * The id is the only payload; write and read must stay in step.
	 */
	@Override
	public void write(ByteBufAccessor buf) {
		buf.writeLong(id);
	}

	@Override
	public void read(ByteBufAccessor buf) {
		id = buf.readLong();
	}
}
