package app.linkage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WidgetInputTest {
    private static final int LEFT = MouseButton.LEFT_CLICK.ordinal();

    @AfterEach
    void closeScreen() {
        ModuleManager2.instance.close();
    }

    @Test
    void aClickedKeyFieldBindsTheNextKeyTypedAndOnlyThatOne() {
        IntegerListTask binding = new IntegerListTask(new ArrayList<>(), false);
        TextWidget2 field = new TextWidget2(binding, null);
        field.setBounds(0, 0, 30, 12);
        ModuleManager2.instance.open(field);

        ModuleManager2.instance.keyTyped('x', 45);
        assertTrue(binding.getItems().isEmpty());
        ModuleManager2.instance.mouseClicked(5, 5, LEFT);
        ModuleManager2.instance.keyTyped('x', 45);
        ModuleManager2.instance.keyTyped('y', 21);
        assertEquals(List.of(45), binding.getItems());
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
