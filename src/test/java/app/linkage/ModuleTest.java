package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ModuleTest {
    static class Sample extends Module {
        final DecimalValue speed = DecimalValue.create(this, "speed", "0.00", "", 0.0, 0.5, 2.0, 0.05);
        final BooleanSetting sprint = BooleanSetting.create(this, "sprint", false);

        Sample() {
            super("sample", 0, null);
            addSettings(speed, sprint);
        }
    }

    @Test
    void settingsAndKeySaveToJsonAndLoadBack() {
        Sample saved = new Sample();
        saved.speed.setValue(1.25);
        saved.sprint.setValue(true);
        saved.setKey(33);
        String text = saved.toJson().toString();

        Sample loaded = new Sample();
        loaded.writeConfig(JsonParser.parseString(text).getAsJsonObject());
        assertEquals(1.25, loaded.speed.getCurrent(), 1e-9);
        assertTrue(loaded.sprint.getCurrent());
        assertEquals(33, loaded.getKey());
        assertFalse(loaded.isEnabled());
    }

    @Test
    void defaultValuesAreLeftOutAndUnknownSettingsIgnored() {
        Sample sample = new Sample();
        JsonObject json = sample.speed.toJson(false);
        assertFalse(json.has("value"));
        JsonObject other = new JsonObject();
        other.addProperty("name", "other");
        other.addProperty("value", 9.0);
        assertFalse(sample.speed.fromJson(other));
        assertEquals(0.5, sample.speed.getCurrent(), 1e-9);
    }

    static class Mode extends EventFilter<Module> {
        int pings;

        Mode(Module parent, String name) {
            super(parent, name);
        }

        @MethodHint
        public void onPing(DispatcherTest.Ping ping) {
            pings++;
        }
    }

    static class Modal extends Module {
        final Mode fast = new Mode(this, "fast");
        final Mode slow = new Mode(this, "slow");
        final ValueHolder2<Mode> fastOption = fast.toHolder();
        final ValueHolder2<Mode> slowOption = slow.toHolder();
        final ChoiceGroup mode = ChoiceGroup.create(this, "mode", fastOption, fastOption, slowOption);

        Modal() {
            super("modal", 0, null);
            addSettings(mode);
        }
    }

    @Test
    void onlyTheSelectedModeOfAnEnabledModuleReceivesEvents() {
        Modal modal = new Modal();
        new DispatcherTest.Ping().fire();
        assertEquals(0, modal.fast.pings);

        modal.setEnabled(true);
        try {
            new DispatcherTest.Ping().fire();
            modal.mode.setValue(modal.slowOption);
            new DispatcherTest.Ping().fire();
            assertEquals(1, modal.fast.pings);
            assertEquals(1, modal.slow.pings);
            assertTrue(modal.slowOption.isPresent());
        } finally {
            modal.setEnabled(false);
        }
        new DispatcherTest.Ping().fire();
        assertEquals(1, modal.slow.pings);
    }

    @Test
    void decimalValueRoundsToItsStep() {
        Sample sample = new Sample();
        sample.speed.storeValue(1.234);
        assertEquals(1.25, sample.speed.getCurrent(), 1e-9);
    }
}
