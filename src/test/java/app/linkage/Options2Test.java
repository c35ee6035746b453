/*
 * Checks how Options2 lays out panels relative to an anchor panel: items in a row share the widest
 * width and tallest height, a row break moves later items onto a new row, rows are widened to
 * match the widest row, and an item set to the TOP side is placed first at the anchor's corner.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Options2Test {

    /**
     * The anchor sits at (10, 20), set in the constructor below; every layout starts from that
     * corner.
     */
    private final ResizablePanel anchor = new ResizablePanel(100.0, 50.0);
    private final Options2 layout = new Options2(anchor);
    private final ResizablePanel first = new ResizablePanel(40.0, 10.0);
    private final ResizablePanel second = new ResizablePanel(30.0, 10.0);
    private final ResizablePanel third = new ResizablePanel(50.0, 12.0);

    Options2Test() {
        anchor.setX(10.0);
        anchor.setY(20.0);
    }

    /**
     * Compares all four sides of a box with a small tolerance, naming the one that differs.
     */
    private static void assertBox(Component2 item, double x, double y, double width, double height) {
        assertEquals(x, item.getX(), 1e-9, "x");
        assertEquals(y, item.getY(), 1e-9, "y");
        assertEquals(width, item.getWidth(), 1e-9, "width");
        assertEquals(height, item.getHeight(), 1e-9, "height");
    }

    @Test
    void itemsOfOneRowShareTheWidestWidthAndTallestHeightFromTheAnchor() {
        layout.putItem(first, new ItemSettings());
        layout.putItem(second, new ItemSettings());
        layout.putItem(third, new ItemSettings());
        layout.layout();
        // The widest item is 50 and the tallest 12, so each cell is 50 by 12 and x steps 10, 60,
        // 110; the extent is 3 * 50 = 150 wide and 12 high.
        assertBox(first, 10.0, 20.0, 50.0, 12.0);
        assertBox(second, 60.0, 20.0, 50.0, 12.0);
        assertBox(third, 110.0, 20.0, 50.0, 12.0);
        assertEquals(150.0, layout.getMaxExtentX(), 1e-9);
        assertEquals(12.0, layout.getMaxExtentY(), 1e-9);
    }

    @Test
    void aRowBreakStartsTheNextRowBelowAndRowsAreScaledToTheWidestRow() {
        ItemSettings breakAfter = new ItemSettings();
        // c(true) on first's settings ends the row after first.
        breakAfter.c(true);
        layout.putItem(first, breakAfter);
        layout.putItem(second, new ItemSettings());
        layout.putItem(third, new ItemSettings());
        layout.layout();
        // The second row holds two cells of 50, so the one-item first row is stretched to 100; the
        // second row starts at 20 + 12 = 32.
        assertBox(first, 10.0, 20.0, 100.0, 12.0);
        assertBox(second, 10.0, 32.0, 50.0, 12.0);
        assertBox(third, 60.0, 32.0, 50.0, 12.0);
    }

    @Test
    void aTopItemTakesTheAnchorCornerAndPushesTheOthersDown() {
        ItemSettings top = new ItemSettings();
        top.a(Side2.TOP);
        layout.putItem(first, new ItemSettings());
        layout.putItem(second, top);
        layout.putItem(third, new ItemSettings());
        layout.layout();
        assertEquals(Side2.TOP, layout.getSide(second));
        // The top item takes the anchor corner and the full row width of 100 even though it was
        // added second; the remaining items form a row below it at y 32.
        assertBox(second, 10.0, 20.0, 100.0, 12.0);
        assertBox(first, 10.0, 32.0, 50.0, 12.0);
        assertBox(third, 60.0, 32.0, 50.0, 12.0);
    }
}
