/*
 * Two thread-safe sets of packet classes answer whether a packet is ignored or filtered. Lookups
 * use the packet's exact runtime class, so a subclass of a listed class does not match.
 */
package app.linkage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PacketFilter {
    private static final Set<Class<?>> IGNORED = ConcurrentHashMap.newKeySet();
    private static final Set<Class<?>> FILTERED = ConcurrentHashMap.newKeySet();

    private PacketFilter() {
    }

    public static boolean isIgnored(GlHandleBase packet) {
        return IGNORED.contains(packet.getClass());
    }

    public static boolean isFiltered(GlHandleBase packet) {
        return FILTERED.contains(packet.getClass());
    }
}
