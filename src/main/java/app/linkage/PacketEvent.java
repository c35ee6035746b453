/*
 * Delivers an inbound packet to listeners. Every instance shares one static listener counter,
 * reached from the class or from an instance.
 */
package app.linkage;

/** A packet came from the server. */
public class PacketEvent extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final GlHandleBase packet;

    public PacketEvent(GlHandleBase packet) {
        this.packet = packet;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public GlHandleBase getPacket() {
        return packet;
    }
}
