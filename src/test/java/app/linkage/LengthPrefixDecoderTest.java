package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LengthPrefixDecoderTest {
    @Test
    void holdsPartialFrameUntilItIsWhole() {
        EmbeddedChannel out = new EmbeddedChannel(new LengthPrefixEncoder());
        byte[] body = new byte[300];
        body[299] = 9;
        out.writeOutbound(Unpooled.wrappedBuffer(body));
        ByteBuf framed = out.readOutbound();

        EmbeddedChannel in = new EmbeddedChannel(new LengthPrefixDecoder());
        in.writeInbound(framed.readRetainedSlice(100));
        assertNull(in.readInbound());
        in.writeInbound(framed);
        ByteBuf frame = in.readInbound();
        assertEquals(300, frame.readableBytes());
        assertEquals(9, frame.getByte(299));
        frame.release();
    }

    @Test
    void rejectsLengthWiderThanThreeBytes() {
        EmbeddedChannel in = new EmbeddedChannel(new LengthPrefixDecoder());
        assertThrows(DecoderException.class,
                () -> in.writeInbound(Unpooled.wrappedBuffer(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, 1})));
    }
}
