/*
 * Numbers packet types separately per direction, by registration order, and builds instances from
 * their factories. The list index and the class-to-id map are kept in step, so ids from
 * getPacketId are valid input to createPacket.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The packets of the social server's protocol, numbered in the order they are registered for each direction. */
public class PacketRegistry {
    private final Map<PacketDirection, List<Supplier<? extends Packet>>> factories = new EnumMap<>(PacketDirection.class);
    private final Map<PacketDirection, Map<Class<?>, Integer>> ids = new EnumMap<>(PacketDirection.class);

    public <T extends Packet> PacketRegistry register(PacketDirection direction, Class<T> type, Supplier<T> factory) {
        List<Supplier<? extends Packet>> list = factories.computeIfAbsent(direction, key -> new ArrayList<>());
        // The id is the list size before adding. For example, the third type registered for
        // TO_SERVER gets id 2. Registering a class again points it at the new id, while its old id
        // still builds from the first factory.
        ids.computeIfAbsent(direction, key -> new HashMap<>()).put(type, list.size());
        list.add(factory);
        return this;
    }

    public int getPacketId(PacketDirection direction, Packet packet) {
        // Gives -1 when the direction or the packet's class has not been registered.
        return ids.getOrDefault(direction, Map.of()).getOrDefault(packet.getClass(), -1);
    }

    public Packet createPacket(PacketDirection direction, int id) {
        List<Supplier<? extends Packet>> list = factories.getOrDefault(direction, List.of());
        // Ids that are negative or past the end give null, and a fresh packet comes from the
        // supplier on each call.
        return id >= 0 && id < list.size() ? list.get(id).get() : null;
    }
}
