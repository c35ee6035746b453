/*
 * Turns each inbound ByteBuf frame into exactly one Packet or throws. It reads the VarInt id, asks
 * the registry for a fresh instance for this decoder's direction, and lets that packet read its
 * own fields.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

/** Reads one frame into the packet that its VarInt id names; the counterpart of {@link PacketEncoder}. */
public class PacketDecoder extends MessageToMessageDecoder<ByteBuf> {
    private final PacketRegistry registry;
    private final PacketDirection direction;

    public PacketDecoder(PacketRegistry registry, PacketDirection direction) {
        this.registry = registry;
        this.direction = direction;
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buf, List<Object> out) {
        // An empty frame produces no output rather than an error.
        if (!buf.isReadable()) {
            return;
        }
        ByteBufAccessor buffer = new ByteBufAccessor(buf);
        int packetId = buffer.readVarInt();
        Packet packet = registry.createPacket(direction, packetId);
        // createPacket returns null for an id outside the registered range, which is fatal to the
        // frame.
        if (packet == null) {
            throw new DecoderException("unknown packet id " + packetId);
        }
        packet.read(buffer);
        // Bytes left after read show that the packet's layout and the sender's disagree, so the
        // frame is rejected instead of passing a half-read packet on.
        if (buf.isReadable()) {
            throw new DecoderException(buf.readableBytes() + " bytes left after packet " + packetId);
        }
        out.add(packet);
    }
}
