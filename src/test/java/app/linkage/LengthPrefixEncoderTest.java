package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LengthPrefixEncoderTest {
    @Test
    void putsVarIntLengthBeforeFrame() {
        EmbeddedChannel channel = new EmbeddedChannel(new LengthPrefixEncoder());
        byte[] body = new byte[300];
        body[0] = 7;
        body[299] = 9;
        channel.writeOutbound(Unpooled.wrappedBuffer(body));
        ByteBuf out = channel.readOutbound();
        assertEquals(302, out.readableBytes());
        assertEquals(0xAC, out.readUnsignedByte());
        assertEquals(0x02, out.readUnsignedByte());
        assertEquals(7, out.readByte());
        assertEquals(9, out.getByte(out.writerIndex() - 1));
        out.release();
    }
}
