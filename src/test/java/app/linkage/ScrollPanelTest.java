/*
 * Checks how a scroll panel clamps its scroll offset, moves its children with it, answers the
 * mouse wheel only when content overflows and scrolling is on, and how a flow layout wraps
 * children. The numbers fit rows of 20 with gaps of 2 and a first row 12 down from the top.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScrollPanelTest {
    /**
     * Sets only the bounds, 100 wide and the given height, so each test picks the viewport size.
     */
    static class Panel extends ScrollPanel {
        Panel(double height) {
            setBounds(0, 0, 100, height);
        }
    }

    static class Row extends Component2 {
        final double width;

        Row(double width) {
            this.width = width;
        }

        @Override public double getPreferredWidth() { return width; }
        @Override public double getPreferredHeight() { return 20.0; }
    }

    /**
     * Adds the given number of rows, each 40 wide and 20 high.
     */
    private static Panel panelWithRows(double height, int rows) {
        Panel panel = new Panel(height);
        for (int i = 0; i < rows; i++) panel.add(new Row(40));
        return panel;
    }

    @Test
    void scrollingStaysBetweenTheTopAndTheEndOfTheContent() {
        Panel panel = panelWithRows(62, 5);
        // Five rows and four gaps give 5·20 + 4·2 = 108, and the rows end at 12 + 108 = 120, so
        // the furthest scroll is 120 − 62 = 58.
        assertEquals(108.0, panel.getChildManager().getContentHeight());
        assertEquals(58.0, panel.getMaxScroll());
        // Scrolling above the top clamps to 0, and going past the end clamps to 58.
        panel.scrollBy(-30);
        assertEquals(0.0, panel.getScrollOffset());
        panel.scrollBy(40);
        assertEquals(40.0, panel.getScrollOffset());
        panel.scrollBy(40);
        assertEquals(58.0, panel.getScrollOffset());
        // The first row, 12 down when unscrolled, moves up by the offset: 12 − 58 = −46.
        assertEquals(-46.0, panel.getRoots().get(0).getY());
    }

    @Test
    void theWheelScrollsOnlyWhenTheContentDoesNotFit() {
        Panel fits = panelWithRows(200, 2);
        // Two rows end at 12 + 42 = 54, inside a height of 200, so the wheel is declined and the
        // offset stays 0.
        assertFalse(fits.mouseScrolled(10, 10, -1));
        assertEquals(0.0, fits.getScrollOffset());

        Panel tall = panelWithRows(62, 5);
        // A wheel value of −1 scrolls down by 10, and +1 brings it back to 0.
        assertTrue(tall.mouseScrolled(10, 10, -1));
        assertEquals(10.0, tall.getScrollOffset());
        tall.mouseScrolled(10, 10, 1);
        assertEquals(0.0, tall.getScrollOffset());
        // With scrolling turned off the wheel is declined even though the content overflows.
        tall.getChildManager().setScrollable(false);
        assertFalse(tall.mouseScrolled(10, 10, -1));
    }

    @Test
    void aFlowLayoutWrapsChildrenThatDoNotFitTheRow() {
        Panel panel = new Panel(100);
        FlowLayout flow = new FlowLayout(panel);
        panel.setChildManager(flow);
        Row a = new Row(40);
        Row b = new Row(40);
        Row c = new Row(40);
        // a and b fit side by side with a gap of 2, at 0 and 42; c would end at 84 + 40 = 124,
        // past the width of 100, so it wraps to y 12 + 20 + 2 = 34.
        panel.setRoots(a, b, c);
        assertEquals(0.0, a.getX());
        assertEquals(42.0, b.getX());
        assertEquals(0.0, c.getX());
        assertEquals(34.0, c.getY());
        // Two rows and one gap give 20 + 2 + 20 = 42, without the 12 at the top.
        assertEquals(42.0, flow.getContentHeight());
    }
}
