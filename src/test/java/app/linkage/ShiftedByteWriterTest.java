/*
 * Checks that the writer moves frame offsets by a stride at a threshold and changes a frame
 * between its one-byte and long forms when the new delta crosses 64; shift builds the input bytes,
 * runs the writer in place on a code owner and returns the owner's bytes.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ShiftedByteWriterTest {
    private static byte[] shift(int threshold, int stride, int... table) {
        byte[] bytes = new byte[table.length];
        for (int i = 0; i < table.length; i++) {
            bytes[i] = (byte) table[i];
        }
        CodeOwner owner = new CodeOwner(bytes);
        new ShiftedByteWriter(owner, threshold, stride).run();
        // The writer works on the owner's bytes, so the result is read back from the owner after
        // run.
        return owner.get();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * The frame at 3 lies before the threshold and is kept, while the long frame's delta 70 loses
     * the stride of 10, and 60 fits in one byte.
     */
    @Test
    void aFrameWhoseDeltaFallsBelow64ShrinksToOneByte() {
        // a full frame at 3 with one object local, then a long same frame at 74
        assertArrayEquals(bytes(0, 2, 255, 0, 3, 0, 1, 7, 0, 5, 0, 0, 60),
            shift(74, 10, 0, 2, 255, 0, 3, 0, 1, 7, 0, 5, 0, 0, 251, 0, 70));
    }

    @Test
    void aFrameWhoseDeltaReaches64GrowsToTheLongForm() {
        // A stride of −40 turns the one-byte delta 30 into 70, too big for one byte, so it takes
        // the three-byte form 251, 0, 70.
        assertArrayEquals(bytes(0, 1, 251, 0, 70), shift(30, -40, 0, 1, 30));
        // The first byte here holds 64 more than the delta 30, and the trailing 1 follows the
        // widened delta.
        assertArrayEquals(bytes(0, 1, 247, 0, 70, 1), shift(30, -40, 0, 1, 64 + 30, 1));
    }

    @Test
    void theFrameAtTheThresholdLosesTheStrideAndTheNextGainsIt() {
        // The frame at 10 drops to delta 0, and the next delta rises from 5 to 15, making up for
        // that loss.
        assertArrayEquals(bytes(0, 2, 0, 15), shift(10, 10, 0, 2, 10, 5));
    }
}
