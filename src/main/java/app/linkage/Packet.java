/*
 * Serialises a packet to a ByteBufAccessor and fills it back from one.
 */
package app.linkage;

public interface Packet {
    void write(ByteBufAccessor buf);

    void read(ByteBufAccessor buf);
}
