/*
 * Empty abstract base for Packet types, parameterized by a Packet subtype T.
 */
package app.linkage;

public abstract class BasePacket<T extends Packet> implements Packet {
}
