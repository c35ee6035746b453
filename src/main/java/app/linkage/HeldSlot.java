/*
 * Packet holding one held-slot number, sent as a single VarInt; the no-argument constructor leaves
 * it 0 until read fills it.
 */
package app.linkage;

public class HeldSlot implements Packet
{
    private int heldSlot;

    public HeldSlot(int heldSlot) {
        this.heldSlot = heldSlot;
    }

    public HeldSlot() {}

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeVarInt(this.heldSlot);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        this.heldSlot = buf.readVarInt();
    }

    public int getHeldSlot() {
        return this.heldSlot;
    }
}
