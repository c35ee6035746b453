/*
 * Runs length-prefixed frames through a channel pipeline of LengthPrefixDecoder followed by
 * PacketDecoder, checking that a frame comes out as the registered packet class and that an
 * unknown id or unread trailing bytes raise a DecoderException.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PacketDecoderTest {
    /**
     * Both packet classes are registered for the TO_CLIENT direction, which is also the direction
     * the decoder under test reads.
     */
    private final PacketRegistry registry = new PacketRegistry()
            .register(PacketDirection.TO_CLIENT, ShowUsernamePacket.class, ShowUsernamePacket::new)
            .register(PacketDirection.TO_CLIENT, ProfileIdPacket.class, ProfileIdPacket::new);

    private EmbeddedChannel channel() {
        return new EmbeddedChannel(new LengthPrefixDecoder(), new PacketDecoder(registry, PacketDirection.TO_CLIENT));
    }

    /**
     * Writes the body as a VarInt id, a long and extra zero bytes, then passes it through
     * LengthPrefixEncoder in a separate channel so the frame carries the same length prefix the
     * decoder expects.
     */
    private static ByteBuf frame(int packetId, long payload, int extra) {
        ByteBufAccessor body = new ByteBufAccessor(Unpooled.buffer());
        body.writeVarInt(packetId);
        body.writeLong(payload);
        body.writeBytes(new byte[extra]);
        EmbeddedChannel framer = new EmbeddedChannel(new LengthPrefixEncoder());
        framer.writeOutbound(body.buffer());
        return framer.readOutbound();
    }

    @Test
    void framedPacketComesOutAsItsClass() {
        EmbeddedChannel channel = channel();
        // The id is taken from the registry rather than written as a number, so the test follows
        // whatever id the registry gives this class.
        int id = registry.getPacketId(PacketDirection.TO_CLIENT, new ProfileIdPacket());
        channel.writeInbound(frame(id, 77L, 0));
        ProfileIdPacket packet = channel.readInbound();
        assertEquals(77L, packet.getProfileId());
    }

    @Test
    void rejectsUnknownIdAndLeftoverBytes() {
        int id = registry.getPacketId(PacketDirection.TO_CLIENT, new ProfileIdPacket());
        // Id 5 is expected to be unknown to this two-packet registry; each case uses a fresh
        // channel.
        assertThrows(DecoderException.class, () -> channel().writeInbound(frame(5, 1L, 0)));
        // Two extra bytes after the long are left unread by the packet, and the decoder rejects
        // the leftover.
        assertThrows(DecoderException.class, () -> channel().writeInbound(frame(id, 1L, 2)));
    }
}
