package app.linkage;

public class HeldSlot implements Packet
{
    private int heldSlot;

    public HeldSlot(int heldSlot) {
        this.heldSlot = heldSlot;
    }

    public HeldSlot() {}

    @Override
    public void write(PacketBuffer buf) {
        buf.writeVarInt(this.heldSlot);
    }

    @Override
    public void read(PacketBuffer buf) {
        this.heldSlot = buf.readVarInt();
    }

    public int getHeldSlot() {
        return this.heldSlot;
    }
}
