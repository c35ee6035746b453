/*
 * Checks that a NameTag tracks the objects of the views grouped under it, reports the first view's
 * object as its entity, and expires when an update finds none of them still loaded.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class NameTagTest {
    @Test
    void aTagKeepsTheItemsGroupedUnderItUntilTheyAreUnloaded() {
        Object first = new Object();
        Object second = new Object();
        NameTag tag = new NameTag(null, new ColorView(first));
        // One view wraps second inside an Entity2 and the next holds it directly; both kinds of
        // view make the tag track second.
        tag.add(new ColorView(new Entity2(second)));
        tag.add(new ColorView(second));

        assertTrue(tag.isTracking(first));
        assertTrue(tag.isTracking(second));
        assertSame(first, tag.getEntity());
        assertEquals(2, NameTag.membersOf(tag).size());

        // An update with an empty list means nothing is loaded any more, so the tag expires and
        // drops both its tracked objects and its entity.
        tag.update(Collections.emptyList());
        assertTrue(tag.isExpired());
        assertFalse(tag.isTracking(first));
        assertNull(tag.getEntity());
    }
}
