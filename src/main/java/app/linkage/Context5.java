/*
 * Wraps a byte array; getBytes returns that same array, not a copy.
 */
package app.linkage;

class Context5 {
    private final byte[] bytes;

    Context5(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }
}
