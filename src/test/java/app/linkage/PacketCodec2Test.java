/*
 * Round-trips a VarInt, a string and a UUID through PacketCodec2 on a Netty buffer, and checks
 * that reading an enum ordinal outside the enum's range is rejected with a DecoderException.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PacketCodec2Test {
    @Test
    void writesAndReadsVarIntStringAndUuid() {
        ByteBuf buf = Unpooled.buffer();
        UUID id = UUID.randomUUID();
        PacketCodec2.writeVarInt(buf, 300);
        // The é is not ASCII, so the string is written with a multi-byte character.
        PacketCodec2.writeString(buf, "héllo");
        PacketCodec2.writeUUID(buf, id);
        // 300 as a VarInt: its low seven bits 0x2C with the continuation bit 0x80 give 0xAC, then
        // 300 >> 7 = 2 gives 0x02.
        assertEquals(0xAC, buf.getUnsignedByte(0));
        assertEquals(0x02, buf.getUnsignedByte(1));
        assertEquals(300, PacketCodec2.readVarInt(buf));
        assertEquals("héllo", PacketCodec2.readString(buf, 16));
        assertEquals(id, PacketCodec2.readUUID(buf));
        // Nothing may be left after the three reads, so each read consumes exactly what its write
        // produced.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void rejectsOrdinalOutsideEnum() {
        ByteBuf buf = Unpooled.buffer();
        // values().length is one past the last ordinal, so it names no constant.
        PacketCodec2.writeVarInt(buf, UserState.values().length);
        assertThrows(DecoderException.class, () -> PacketCodec2.readEnum(buf, UserState.class));
    }
}
