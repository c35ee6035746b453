package app.linkage;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModuleManager2Test {
    static class Box extends ClickableWidget {
        final List<String> clicks = new ArrayList<>();

        Box(double x, double y, double width, double height) {
            setBounds(x, y, width, height);
        }

        @Override public void prepare(CallSiteLinker event) { clicks.add(event.getX() + "," + event.getY()); }
    }

    @AfterEach
    void closeScreen() {
        ModuleManager2.instance.close();
    }

    @Test
    void whileAScreenIsOpenThePointerAndClicksReachTheWidgetUnderIt() {
        Box screen = new Box(0, 0, 200, 100);
        Box button = new Box(10, 10, 30, 20);
        Box other = new Box(100, 10, 30, 20);
        List<String> ran = new ArrayList<>();
        button.addListener(() -> ran.add("button"));
        screen.addChildren(button, other);
        ModuleManager2.instance.open(screen);
        assertTrue(ModuleManager2.instance.enabled);
        ModuleManager2.instance.mouseMoved(15, 20);
        assertTrue(button.isHovered());
        assertFalse(other.isHovered());

        assertTrue(ModuleManager2.instance.mouseClicked(15, 20, 0));
        assertEquals(List.of("15,20"), button.clicks);
        assertEquals(List.of(), other.clicks);
        assertEquals(List.of("button"), ran);

        assertFalse(ModuleManager2.instance.mouseClicked(500, 500, 0));
        ModuleManager2.instance.close();
        assertFalse(ModuleManager2.instance.enabled);
        assertFalse(ModuleManager2.instance.mouseClicked(15, 20, 0));
        assertEquals(1, button.clicks.size());
    }
}
