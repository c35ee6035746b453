/*
 * Checks row placement in a 100-high scroll panel: rows start at the content top and move down by
 * half the spare height when centered.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChildManagerTest {
    static class Panel extends ScrollPanel {
        Panel(double height) {
            setBounds(0, 0, 100, height);
        }
    }

    static class Row extends Component2 {
        @Override public double getPreferredHeight() { return 20.0; }
    }

    @Test
    void aCenteredColumnSitsInTheMiddleOfThePanelAndAPlainOneAtItsTop() {
        Panel panel = new Panel(100);
        Row first = new Row();
        Row second = new Row();
        panel.add(first);
        panel.add(second);
        double top = panel.getContentY();
        // Before centering, the first row sits at the content top.
        assertEquals(top, first.getY());

        panel.setCentered(true);
        // Positions are read again after repaint, which lays the rows out with centering on.
        panel.repaint();
        double gap = (panel.getViewHeight() - panel.getChildManager().getContentHeight()) / 2.0;
        assertEquals(top + gap, first.getY());
        // The step of 22 is the row's preferred height of 20 plus 2 between rows.
        assertEquals(top + gap + 22.0, second.getY());
    }
}
