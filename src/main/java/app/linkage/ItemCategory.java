package app.linkage;

import com.google.gson.JsonObject;

import java.util.function.Function;

/** The kinds of item rules, each with the way it is read back from JSON. */
public enum ItemCategory {
    MATERIAL(RuleGroup2::new),
    QUANTITY(IntCondition::new),
    ITEM_DURABILITY(DurabilityCondition::new),
    ENCHANTMENT(EnchantmentPredicate::new),
    POTION_EFFECT(PotionEffectCondition::new),
    ATTACK_DAMAGE(StatCondition::new),
    LORE(LoreFilter::new);

    private final Function<JsonObject, ObjectValue<?>> deserializer;

    ItemCategory(Function<JsonObject, ObjectValue<?>> deserializer) {
        this.deserializer = deserializer;
    }

    public Function<JsonObject, ObjectValue<?>> getDeserializer() {
        return deserializer;
    }
}
