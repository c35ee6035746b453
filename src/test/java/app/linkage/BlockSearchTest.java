/*
 * Checks which configured kind RegionScanner.findZone returns for a block id and metadata pair.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BlockSearchTest {
    @Test
    void aFoundBlockIsMarkedByTheFirstKindThatMatchesIt() {
        // A metadata of -1 lets this kind match any metadata of id 35.
        SessionState anyWool = new SessionState("wool", 35, -1, Color.WHITE);
        SessionState redWool = new SessionState("red", 35, 14, Color.RED);
        SessionState ore = new SessionState("ore", 56, 0, Color.CYAN);
        RegionScanner scan = new RegionScanner(new ArrayList<>(), Arrays.asList(redWool, anyWool, ore), null);

        // The red kind is listed before the wildcard kind, so it wins for metadata 14.
        assertSame(redWool, scan.findZone(35, 14));
        // Metadata 3 matches only the wildcard kind.
        assertSame(anyWool, scan.findZone(35, 3));
        assertSame(ore, scan.findZone(56, 0));
        // The ore kind needs metadata 0 exactly, so metadata 1 finds nothing.
        assertNull(scan.findZone(56, 1));
        assertNull(scan.findZone(1, 0));
    }
}
