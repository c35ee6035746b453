/*
 * Carries a sender id and a visibility flag as a packet; read must consume fields in the order
 * write emits them, a long followed by a boolean.
 */
package app.linkage;

public class VisibilityPacket implements Packet {
	private long timestamp;
	private boolean visible;

	public VisibilityPacket(PacketHandle sender, boolean visible) {
		this.timestamp = sender.getId();
		this.visible = visible;
	}

	@Override
	public void write(ByteBufAccessor out) {
		out.writeLong(timestamp);
		out.writeBoolean(visible);
	}
	
	public VisibilityPacket() {
		
	}
	
	public long getTimestamp() { return timestamp; }
	
	public boolean isVisible() { return visible; }

	@Override
	public void read(ByteBufAccessor in) {
		timestamp = in.readLong();
		visible = in.readBoolean();
	}

}
