package app.linkage;

/** The server's answer to a ping ({@link BlockPos2}): whether it was taken, the pings left and the wait in nanoseconds until one more is granted. */
public class PingResult implements Packet {
    private boolean accepted;
    private int cooldown;
    private long delay;

    public PingResult() {
    }

    public PingResult(boolean accepted, int cooldown, long delay) {
        this.accepted = accepted;
        this.cooldown = cooldown;
        this.delay = delay;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public int getCooldown() {
        return cooldown;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeBoolean(accepted);
        buf.writeVarInt(cooldown);
        buf.writeLong(delay);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        accepted = buf.readBoolean();
        cooldown = buf.readVarInt();
        delay = buf.readLong();
    }
}
