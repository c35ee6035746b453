/*
 * Shows that a ValueTracker compares a BooleanArraySetting against the array it was given, drops
 * out of sync when one member changes, and on reset writes the given values back into the members.
 */
package app.linkage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValueTrackerTest {
    @Test
    void aSettingIsSyncedWhileItHoldsTheProfilesValueAndResetGivesItBack() {
        BooleanSetting a = new BooleanSetting(null, "a", true);
        BooleanSetting b = new BooleanSetting(null, "b", false);
        BooleanArraySetting flags = new BooleanArraySetting(null, "flags", a, b,
                new BooleanSetting(null, "c", false), new BooleanSetting(null, "d", false),
                new BooleanSetting(null, "e", false), new BooleanSetting(null, "f", false),
                new BooleanSetting(null, "g", false));
        ValueTracker<Boolean[], BooleanArraySetting> tracker =
                new ValueTracker<>(flags, new Boolean[]{true, false, false, false, false, false, false});
        assertTrue(tracker.isSynced());

        b.setValue(true);
        assertFalse(tracker.isSynced());

        tracker.reset();
        assertTrue(tracker.isSynced());
        assertFalse(b.getCurrent());
    }
}
