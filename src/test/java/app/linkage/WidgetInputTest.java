/*
 * Clicks an expandable row twice through the shared ModuleManager2 screen and records its expanded
 * state from an update hook after each click, expecting open then shut.
 */
package app.linkage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WidgetInputTest {
    private static final int LEFT = MouseButton.LEFT_CLICK.ordinal();

    @AfterEach
    void closeScreen() {
        ModuleManager2.instance.close();
    }

    @Test
    void aClickOpensAndShutsAnExpandableRowAndItsUpdateHooksRunEachFrame() {
        List<Boolean> seen = new ArrayList<>();
        ExpandableNode row = new ExpandableNode() { };
        row.registerUpdate(() -> seen.add(row.isExpanded()));
        row.setBounds(0, 0, 100, 20);
        ModuleManager2.instance.open(row);

        ModuleManager2.instance.mouseClicked(50, 10, LEFT);
        row.update();
        ModuleManager2.instance.mouseClicked(50, 10, LEFT);
        row.update();
        assertEquals(List.of(true, false), seen);
    }
}
