/*
 * Packet answering a group invite; it carries the inviting leader's id and whether the invite was
 * accepted. read and write use the same order, a long then a boolean, so they must change
 * together.
 */
package app.linkage;

public class GroupInviteResponse extends BasePacket<InviteResult2> {

	private long leaderId; // The invite sender

	private boolean accepted;

	public GroupInviteResponse() {
	}

	@Override
	public void read(ByteBufAccessor buf) {
		leaderId = buf.readLong();
		accepted = buf.readBoolean();
	}

	public GroupInviteResponse(long leaderId, boolean accepted) {
		this.leaderId = leaderId;
		this.accepted = accepted;
	}

	public GroupInviteResponse(PacketHandle handle, boolean accepted) {
		leaderId = handle.getId();
		this.accepted = accepted;
	}

	public boolean isAccepted() {
		return accepted;
	}

	@Override
	public void write(ByteBufAccessor buf) {
		buf.writeLong(leaderId);
		buf.writeBoolean(accepted);
	}

	public long getLeaderId() {
		return leaderId;
	}
}
