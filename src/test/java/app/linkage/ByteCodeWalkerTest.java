package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteCodeWalkerTest {
    @Test
    void walksNestedTaggedData() throws Exception {
        // one block: one lookup (check 7, one pair); the pair holds tag 91 with two nested
        // instructions: an invoke (101) and an index (99)
        byte[] code = {0, 1, 0, 7, 0, 1, 0, 0, 91, 0, 2, 101, 0, 3, 0, 4, 99, 0, 9};
        StringBuilder seen = new StringBuilder();
        ByteCodeWalker walker = new ByteCodeWalker(code) {
            @Override
            void onInvoke(int at, int first, int second) {
                seen.append("invoke@").append(at).append(':').append(first).append(',').append(second).append(' ');
            }

            @Override
            void onIndex(int at, int operand) {
                seen.append("index@").append(at).append(':').append(operand);
            }
        };
        walker.walk();
        assertEquals("invoke@11:3,4 index@16:9", seen.toString());
    }
}
