/*
 * Checks that the writer drops from a list only the entries that refer to index 9 in one form and
 * lowers the list's count to match.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class RewritingWriterTest {
    @Test
    void dropsOnlyReferencesToTheTargetAndRecountsTheList() {
        byte[] code = {0, 1, 0, 5, 0, 2, 7, 0, 9, 1, 0, 2, 8, 0, 9, 8, 0, 4};
        byte[] out = new RewritingWriter(new Context5(code), 9).toByteArray();
        // The entry 8, 0, 9 is dropped and the count before it falls from 2 to 1, while the
        // earlier 7, 0, 9 stays.
        assertArrayEquals(new byte[] {0, 1, 0, 5, 0, 2, 7, 0, 9, 1, 0, 1, 8, 0, 4}, out);
    }
}
