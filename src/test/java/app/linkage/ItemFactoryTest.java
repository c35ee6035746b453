package app.linkage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

class ItemFactoryTest {
    @Test
    void eachKindOfSettingIsShownInItsOwnEditor() {
        assertInstanceOf(ProgressLabel.class, ItemFactory.createComponent(BooleanSetting.create(null, "Sprint", false)));
        assertInstanceOf(Slider.class, ItemFactory.createComponent(new DecimalValue(null, "speed", 1.0, 0.0, 2.0, "0.0", "")));
        assertInstanceOf(NodeTree.class, ItemFactory.createComponent(SettingsGroup.of(null, "kits")));
    }
}
