/*
 * Declares reading an input stream into a ByteBuffer, plainly or with stack-trace and
 * error-throwing options, plus an enable switch.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 从输入流读取数据到 {@link ByteBuffer} 的接口。
 *
 */
public interface ByteBufferReader  extends BufferSource {
    /**
     * 从输入流读取数据。
     */
    ByteBuffer read(InputStream inputStream) throws IOException;
    ByteBuffer readWithFlags(InputStream inputStream, boolean printStackTrace, int[] remaining) throws IOException;
    void setEnabled(boolean enabled);
    /**
     * Adds a throwError flag to the readWithFlags parameters.
     */
    ByteBuffer readWithOptions(InputStream inputStream, boolean printStackTrace, boolean throwError, int[] remaining) throws IOException;
}
