/*
 * Checks a group of seven switches: its value is an array of their values in constructor order,
 * and its named child getters reach switches at fixed positions.
 */
package app.linkage;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BooleanArraySettingTest {
    /**
     * Builds seven switches with no owner and passes them in order, so values must have at least
     * seven entries.
     */
    private static BooleanArraySetting setting(boolean... values) {
        BooleanSetting[] s = new BooleanSetting[7];
        for (int i = 0; i < s.length; i++) {
            s[i] = new BooleanSetting(null, "s" + i, values[i]);
        }
        return new BooleanArraySetting(null, "flags", s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
    }

    @Test
    void theValueIsTheSwitchesInOrderAndSettingItSetsEachSwitch() {
        BooleanArraySetting flags = setting(true, false, true, false, false, true, false);
        assertArrayEquals(new Boolean[]{true, false, true, false, false, true, false}, flags.getCurrent());
        assertTrue(flags.getPartnerChild().getCurrent());

        // setValue writes each element into the switch at the same position.
        flags.setValue(new Boolean[]{false, true, false, true, true, false, true});
        // Active and partner read false here and true in the first array, so they sit at positions
        // 0, 2 or 5.
        assertFalse(flags.getActiveChild().getCurrent());
        assertTrue(flags.getModeChild().getCurrent());
        assertTrue(flags.getSideChild().getCurrent());
        assertTrue(flags.getLastChild().getCurrent());
        assertFalse(flags.getPartnerChild().getCurrent());
    }

    @Test
    void aSavedValueIsReadBackIntoTheSwitches() {
        BooleanArraySetting flags = setting(false, false, false, false, false, false, false);
        // Only two switches are changed before saving, so only they should read back true.
        flags.getHiddenChild().setValue(true);
        flags.getExtraChild().setValue(true);
        JsonObject json = flags.toJson(true);

        BooleanArraySetting loaded = setting(false, false, false, false, false, false, false);
        // fromJson reports true when the saved object is read.
        assertTrue(loaded.fromJson(json));
        // The switches set through getHiddenChild and getExtraChild come back at positions 2 and
        // 4.
        assertArrayEquals(new Boolean[]{false, false, true, false, true, false, false}, loaded.getCurrent());
    }
}
