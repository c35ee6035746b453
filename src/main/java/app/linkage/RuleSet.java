/*
 * Holds an ordered list of rules and converts it to and from a JSON object with a single rules
 * array. The JSON constructor reads each element through ObjectValue.fromJson, and toJson writes
 * the rules back in list order. getRules and rulesOf hand out the live list, so changes made
 * through them change the set.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A page of item rules, kept in order and saved with the layout it belongs to. */
public class RuleSet implements Cloneable {
    private static final String RULES = "rules";

    private final List<ObjectValue<?>> rules = new ArrayList<>();

    public RuleSet() {
    }

    public RuleSet(JsonObject json) {
        // The object must hold a rules array of objects; a missing key makes this loop fail.
        for (JsonElement element : json.getAsJsonArray(RULES)) {
            rules.add(ObjectValue.fromJson(element.getAsJsonObject()));
        }
    }

    public static ItemListBuilder builder() {
        return new ItemListBuilder();
    }

    static List<ObjectValue<?>> rulesOf(RuleSet set) {
        return set.rules;
    }

    public List<ObjectValue<?>> getRules() {
        return rules;
    }

    public void addRule(ObjectValue<?> rule) {
        rules.add(rule);
    }

    public void removeRule(ObjectValue<?> rule) {
        rules.remove(rule);
    }

    /** Puts the new rule where the old one stood. */
    public void replaceRule(ObjectValue<?> old, ObjectValue<?> rule) {
        int index = rules.indexOf(old);
        // If the old rule is not in the list, the new one goes to the end; indexOf uses equals and
        // takes the first match.
        if (index >= 0) {
            rules.set(index, rule);
        } else {
            rules.add(rule);
        }
    }

    public JsonObject toJson() {
        JsonArray array = new JsonArray();
        for (ObjectValue<?> rule : rules) {
            array.add(rule.toJson());
        }
        JsonObject json = new JsonObject();
        json.add(RULES, array);
        return json;
    }

    @Override
    public RuleSet clone() {
        // The clone gets its own list filled with rule.copy() results, so adding or removing rules
        // in it leaves this set's list unchanged.
        RuleSet copy = new RuleSet();
        for (ObjectValue<?> rule : rules) {
            copy.rules.add(rule.copy());
        }
        return copy;
    }
}
