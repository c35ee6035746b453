/*
 * Reads at most one frame per call and hands it on; if the prefix or the frame is still
 * incomplete, it rewinds and waits for more bytes.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/** Splits the stream into the frames that {@link LengthPrefixEncoder} writes: a VarInt length of at most three bytes, then the frame. */
public class LengthPrefixDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The mark lets a partial read rewind, so the next call starts again at the prefix.
        in.markReaderIndex();
        int length = 0;
        for (int i = 0; i < 3; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte b = in.readByte();
            // Seven bits per byte, lowest group first: the bytes 0x96 0x01 give 0x16 | (1 << 7) =
            // 150.
            length |= (b & 0x7F) << i * 7;
            // A non-negative byte has its high bit clear, so it ends the prefix.
            if (b >= 0) {
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                // The slice is retained, so the next handler owns it and must release it.
                out.add(in.readRetainedSlice(length));
                return;
            }
        }
        // Three bytes that all have the high bit set mean the length would need more than 21 bits.
        throw new CorruptedFrameException("length wider than 21 bits");
    }
}
