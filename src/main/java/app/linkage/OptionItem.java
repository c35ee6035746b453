/*
 * Named options that register themselves under a ChoiceGroup in one shared static map, so a
 * group's options can later be found by their display text, ignoring case. Display text comes from
 * the key given to the constructor, through getName19. attachTo must run for a group before
 * findByName can search it.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionItem extends SettingsRegistry implements Labeled {

    /**
     * Shared by every instance: each group maps to its options in the order they were attached.
     */
    public static HashMap<ChoiceGroup, List<OptionItem>> bindingsByOwner = new HashMap<>();
    private static String defaultLabel;
    private final String key;
    private ChoiceGroup owner;

    static {
        setDefaultLabel("");
    }

    public OptionItem(String key) {
        this.key = key;
    }

    public static String getDefaultLabel() {
        return defaultLabel;
    }

    public static void setDefaultLabel(String defaultLabel) {
        OptionItem.defaultLabel = defaultLabel;
    }

    /**
     * Scans the group's list in order and returns the first option whose text matches ignoring
     * case, or null if none does; the group needs a list, which only attachTo creates.
     */
    public static OptionItem findByName(ChoiceGroup optionGroup, String title) {
        for (OptionItem optionItem : bindingsByOwner.get(optionGroup)) {
            try {
                if (optionItem.getText().equalsIgnoreCase(title)) {
                    return optionItem;
                }
            }
            catch (HookException e) {
                throw unwrap(e);
            }
        }
        return null;
    }

    private static HookException unwrap(HookException e) {
        return e;
    }

    public boolean isSelectable() {
        return false;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public String getDisplayName() {
        return getName19().replace("", "");
    }

    public String getText() {
        return toString();
    }

    public ChoiceGroup getOwner() {
        return owner;
    }

    /**
     * Records the owner, creates the group's list on first use and appends this item; attaching
     * twice adds the item twice, and attaching to another group leaves it in the old group's list
     * too.
     */
    public void attachTo(ChoiceGroup optionGroup) {
        try {
            this.owner = optionGroup;
            if (!bindingsByOwner.containsKey(optionGroup)) {
                bindingsByOwner.put(optionGroup, new ArrayList<>());
            }
        }
        catch (HookException e) {
            throw unwrap(e);
        }
        bindingsByOwner.get(optionGroup).add(this);
    }

    @Override
    public String getName19() {
        return key;
    }
}
