/*
 * Tests Component2's hit testing, click routing, pointer listeners, hover, rendering, tooltips and
 * stacked layout through a Box subclass that logs every hook it receives.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class Component2Test {
    static class Box extends Component2 {
        /**
         * Logs hook calls in order so that tests can assert exactly which ones ran.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Mutable so the layout test can give one child a different preferred height.
         */
        double preferredHeight = 10.0;

        Box(double x, double y, double width, double height) {
            setBounds(x, y, width, height);
        }

        @Override public double getPreferredHeight() { return preferredHeight; }
        @Override public void paint() { calls.add("paint"); }
        @Override public void handleInput(CallSiteLinker event) { calls.add("click " + event.getX() + "," + event.getY()); }
        @Override public void activate() { calls.add("enter"); }
        @Override public void deactivate() { calls.add("leave"); }
    }

    @Test
    void findAtReturnsTheTopmostVisibleChildUnderThePoint() {
        Box root = new Box(0, 0, 100, 100);
        Box lower = new Box(10, 10, 50, 50);
        Box upper = new Box(30, 30, 50, 50);
        Box inner = new Box(35, 35, 5, 5);
        upper.addChildren(inner);
        root.addChildren(lower, upper);
        // The point lies in root, lower, upper and inner; inner is the deepest box inside the
        // last-added child, so it is returned.
        assertSame(inner, root.findAt(36, 36));
        // The point lies in both lower and upper; upper was added later, so it is on top.
        assertSame(upper, root.findAt(45, 45));
        assertSame(lower, root.findAt(15, 15));
        // No child covers (90, 5), so root itself is returned.
        assertSame(root, root.findAt(90, 5));
        assertNull(root.findAt(101, 5));
        upper.setVisible(false);
        // The hidden upper box and its child are skipped, so lower is found.
        assertSame(lower, root.findAt(45, 45));
    }

    @Test
    void aClickReachesTheTopmostChildUnderThePointer() {
        Box root = new Box(0, 0, 100, 100);
        Box left = new Box(0, 0, 50, 100);
        Box right = new Box(50, 0, 50, 100);
        Box cover = new Box(40, 0, 60, 100);
        root.addChildren(left, right, cover);
        // Both right and cover hold (70, 20); cover was added last and takes the click. Root's own
        // handler also logs it, while right gets nothing.
        root.mouseClicked(new CallSiteLinker(70, 20, MouseButton.LEFT_CLICK));
        assertEquals(List.of("click 70,20"), root.calls);
        assertEquals(List.of("click 70,20"), cover.calls);
        assertEquals(List.of(), right.calls);
        cover.setVisible(false);
        // With cover hidden, a click at x 10 reaches left, and right still gets nothing.
        root.mouseClicked(new CallSiteLinker(10, 20, MouseButton.LEFT_CLICK));
        assertEquals(List.of("click 10,20"), left.calls);
        assertEquals(List.of(), right.calls);
    }

    @Test
    void pointerListenersSeeAClickFirstAndATakingHitTestStopsIt() {
        Box box = new Box(0, 0, 100, 100);
        Box child = new Box(0, 0, 100, 100);
        box.addChildren(child);
        List<String> seen = new ArrayList<>();
        box.addListener(new PointListener() {
            @Override public void onPointPressed(java.awt.Point point, MouseButton button) { seen.add(button + " " + point.x); }
        });
        box.mouseClicked(new CallSiteLinker(7, 8, MouseButton.RIGHT_CLICK));
        // The first listener sees the right click at x 7, and the child still handles the click.
        assertEquals(List.of("RIGHT_CLICK 7"), seen);
        assertEquals(1, child.calls.size());

        box.addListener(new PointListener() {
            // The second listener claims points with x below 50.
            @Override public boolean hitTest(java.awt.Point point) { return point.x < 50; }
        });
        box.mouseClicked(new CallSiteLinker(7, 8, MouseButton.LEFT_CLICK));
        // The click at x 7 is taken, so neither the first listener nor the child sees it.
        assertEquals(1, seen.size());
        assertEquals(1, child.calls.size());
        box.mouseClicked(new CallSiteLinker(70, 8, MouseButton.LEFT_CLICK));
        // At x 70 the hit test declines, so both the first listener and the child see the click
        // again.
        assertEquals(2, seen.size());
        assertEquals(2, child.calls.size());
    }

    @Test
    void hoverHooksRunOnceOnEnterAndOnceOnLeave() {
        Box box = new Box(0, 0, 10, 10);
        // Enter fires once for the two moves inside, and leave fires once for the two moves
        // outside.
        box.mouseMoved(5, 5);
        box.mouseMoved(6, 6);
        box.mouseMoved(50, 50);
        box.mouseMoved(60, 60);
        assertEquals(List.of("enter", "leave"), box.calls);
        box.mouseMoved(5, 5);
        // Moving the box away from the last pointer point (5, 5) and calling updateHover fires
        // leave without any pointer move.
        box.setX(100);
        box.updateHover();
        assertEquals(List.of("enter", "leave", "enter", "leave"), box.calls);
    }

    @Test
    void renderReachesTheDrawHookUnderTheNameTheWidgetGaveIt() {
        Box root = new Box(0, 0, 10, 10);
        Box child = new Box(0, 0, 10, 10);
        root.addChildren(child);
        // Rendering the root paints the root and its visible child.
        root.render();
        assertEquals(List.of("paint"), root.calls);
        assertEquals(List.of("paint"), child.calls);
        root.setVisible(false);
        // A hidden root skips its child too, so the child's count stays at 1.
        root.render();
        assertEquals(1, child.calls.size());
    }

    @Test
    void aTooltipIsDrawnAtThePointerOnlyWhileThePointerIsOverItsBox() {
        Box box = new Box(0, 0, 20, 20);
        Box tip = new Box(0, 0, 30, 10);
        box.setTooltip(tip);
        // The pointer has not been over the box yet, so the tip is not painted.
        box.render();
        assertEquals(List.of(), tip.calls);
        box.mouseMoved(12, 7);
        box.render();
        assertEquals(List.of("paint"), tip.calls);
        // After the pointer is over the box, the tip's top-left is moved to the pointer at (12,
        // 7).
        assertEquals(12, tip.getX());
        assertEquals(7, tip.getY());
    }

    @Test
    void stackedLayoutPlacesVisibleChildrenBelowEachOtherWithinTheirSizeLimits() {
        // The root is at (10, 20) with padding 4, so children start at x 14 and y 24 and are 100 -
        // 8 = 92 wide.
        Box root = new Box(10, 20, 100, 200);
        root.setPadding(4);
        Box first = new Box(0, 0, 0, 0);
        Box hidden = new Box(0, 0, 0, 0);
        Box second = new Box(0, 0, 0, 0);
        second.preferredHeight = 15;
        hidden.setVisible(false);
        root.addChildren(first, hidden, second);
        root.layoutChildren();
        assertEquals(14, first.getX());
        assertEquals(24, first.getY());
        assertEquals(92, first.getWidth());
        // The hidden child takes no space, so second sits right below first's preferred 10: 24 +
        // 10 = 34.
        assertEquals(34, second.getY());
        assertEquals(15, second.getHeight());
        second.setMaxHeight(12);
        first.setFixedHeight(3);
        root.layoutChildren();
        // A fixed height of 3 moves second up to 24 + 3 = 27, and its maximum of 12 cuts its
        // preferred 15.
        assertEquals(27, second.getY());
        assertEquals(12, second.getHeight());
    }
}
