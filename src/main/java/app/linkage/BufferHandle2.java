/*
 * Wraps an opaque handle and sends copy and buffer-upload requests to ReflectiveBinder with the
 * context's playerFactory.
 */
package app.linkage;

import java.nio.FloatBuffer;

public class BufferHandle2 extends LinkFlags {
    public void copyFrom(BufferHandle2 delegate) {
        // Passes the other BufferHandle2 wrapper itself, not its handle.
        ReflectiveBinder.dispatchValue(AppContext2.getInstance().playerFactory, handle, delegate);
    }

    public BufferHandle2(Object handle) {
        super(handle);
    }

    public void uploadBuffer(FloatBuffer buf) {
        ReflectiveBinder.dispatchBuffer(AppContext2.getInstance().playerFactory, handle, buf);
    }
}
