package app.linkage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LabelWidgetTest {
    private static final int LEFT = MouseButton.LEFT_CLICK.ordinal();

    @AfterEach
    void closeScreen() {
        ModuleManager2.instance.close();
    }

    @Test
    void aClickOnAListRowRunsItsActionAndAClickBesideItDoesNot() {
        AtomicInteger runs = new AtomicInteger();
        LabelWidget row = new LabelWidget("Title", null, runs::incrementAndGet);
        row.setBounds(0, 0, 100, 18);
        ModuleManager2.instance.open(row);

        ModuleManager2.instance.mouseClicked(50, 9, LEFT);
        ModuleManager2.instance.mouseClicked(150, 9, LEFT);

        assertEquals(1, runs.get());
    }
}
