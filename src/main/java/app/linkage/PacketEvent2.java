/*
 * Describes an outbound packet with the connection holder sending it. Listeners sit in one static
 * counter shared by every instance.
 */
package app.linkage;

/** A packet is sent to the server. */
public class PacketEvent2 extends BaseEvent {
    private static final UsageCounter listeners = new UsageCounter();
    private final GlHandleBase packet;
    private final GlChannelHolder networkManager;

    public PacketEvent2(GlHandleBase packet, GlChannelHolder networkManager) {
        this.packet = packet;
        this.networkManager = networkManager;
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

    public GlChannelHolder getNetworkManager() {
        return networkManager;
    }

    /**
     * The player and world are read from Settings when asked, not captured when the event is made.
     */
    public TextField2 getPlayer() {
        return Settings.getField();
    }

    public World getWorld() {
        return Settings.getWorld();
    }
}
