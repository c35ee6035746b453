/*
 * Checks that the writer splices one new local into a frame's list of locals at a given index and
 * raises that frame's local count, while a frame with too few locals is copied as it was.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class RangeWriterTest {
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    // one frame at 5 with an int and an object local and no stack
    private static final byte[] FRAMES = bytes(0, 1, 0, 5, 0, 2, 1, 7, 0, 3, 0, 0);

    @Test
    void aLocalIsInsertedAtItsIndexAndTheCountGrows() {
        // Index 1 puts the bytes 7, 0, 9 after the first local and the count goes from 2 to 3;
        // index 2 puts the single byte 2 after both locals.
        assertArrayEquals(bytes(0, 1, 0, 5, 0, 3, 1, 7, 0, 9, 7, 0, 3, 0, 0),
            new RangeWriter(new Context5(FRAMES), 1, 7, 9).toByteArray());
        assertArrayEquals(bytes(0, 1, 0, 5, 0, 3, 1, 7, 0, 3, 2, 0, 0),
            new RangeWriter(new Context5(FRAMES), 2, 2, 0).toByteArray());
    }

    @Test
    void framesWithFewerLocalsThanTheIndexAreCopiedUnchanged() {
        // Index 3 lies past the frame's two locals, so the output equals the input.
        assertArrayEquals(FRAMES, new RangeWriter(new Context5(FRAMES), 3, 7, 9).toByteArray());
    }
}
