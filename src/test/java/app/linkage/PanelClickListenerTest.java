/*
 * Checks that a pressed point on a PanelClickListener toggles the drop-down list of its FormField,
 * and that a disabled field does not open.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PanelClickListenerTest {

    /**
     * The field has two options, which is what the expanded height below covers.
     */
    private final FormField<String> field = new FormField<>("Mode", Labeler.forString(), Arrays.asList("first", "second"));
    private final PanelClickListener listener = new PanelClickListener(field);

    @Test
    void aClickOpensAndClosesTheListOfAnEnabledField() {
        listener.onPointPressed(new Point(0, 0), null);
        assertTrue(field.isExpanded());
        // A first press opens the list and the field then asks for a height of 36; a second press
        // closes it.
        assertEquals(36.0, field.getPreferredHeight(), 1e-9);
        listener.onPointPressed(new Point(0, 0), null);
        assertFalse(field.isExpanded());
    }

    @Test
    void aDisabledFieldStaysClosed() {
        // Disabling the field before the press leaves the list closed.
        field.setDisabled(true);
        listener.onPointPressed(new Point(0, 0), null);
        assertFalse(field.isExpanded());
    }
}
