/*
 * Checks that a toggle button opened on the shared module screen flips its element's enabled flag
 * on each left click and ignores right clicks.
 */
package app.linkage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToggleButton2Test {
    @AfterEach
    void closeScreen() {
        // The screen is held by a shared instance, so it is closed after each test to keep tests
        // apart.
        ModuleManager2.instance.close();
    }

    @Test
    void aLeftClickSwitchesTheElementItStandsForAndARightClickDoesNot() {
        Descriptor2 element = new Descriptor2("clock", null, "");
        ModuleManager2.instance.open(new ToggleButton2(element));
        // A right click leaves the element disabled, and each left click that follows flips it, on
        // and then off.
        ModuleManager2.instance.mouseClicked(10, 10, MouseButton.RIGHT_CLICK.ordinal());
        assertFalse(element.isEnabled());
        ModuleManager2.instance.mouseClicked(10, 10, MouseButton.LEFT_CLICK.ordinal());
        assertTrue(element.isEnabled());
        ModuleManager2.instance.mouseClicked(10, 10, MouseButton.LEFT_CLICK.ordinal());
        assertFalse(element.isEnabled());
    }
}
