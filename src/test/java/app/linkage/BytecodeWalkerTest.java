/*
 * Drives walkAttributes over a hand-built table and records each callback with the byte offset it
 * reports.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BytecodeWalkerTest {
    @Test
    void walksBothListsOfEachEntry() {
        // one entry (tag 5): two items (type ref 3, plain 1), then one item (string ref 9)
        byte[] code = {0, 1, 0, 5, 0, 2, 7, 0, 3, 1, 0, 1, 8, 0, 9};
        StringBuilder seen = new StringBuilder();
        // The anonymous subclass overrides only the three callbacks that the table should trigger.
        new BytecodeWalker(new Context5(code)) {
            @Override
            public void visitTypeRef(int at, int index) {
                seen.append("type@").append(at).append(':').append(index).append(' ');
            }

            @Override
            public void visitStringRef(int at, int index) {
                seen.append("string@").append(at).append(':').append(index);
            }

            @Override
            public void visitOpcode(int at, byte op) {
                seen.append("op@").append(at).append(':').append(op).append(' ');
            }
        }.walkAttributes();
        // The offsets 6 and 12 are those of the marker bytes 7 and 8, not of the indexes after
        // them; the plain item reports its own byte 1 at offset 9.
        assertEquals("type@6:3 op@9:1 string@12:9", seen.toString());
    }
}
