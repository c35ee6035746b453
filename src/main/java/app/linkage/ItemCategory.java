package app.linkage;

import com.google.gson.JsonObject;

import java.util.function.Function;
import java.util.function.Supplier;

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

    /** Makes a new rule of this kind with its default values. */
    public Supplier<ObjectValue<?>> getFactory() {
        switch (this) {
            case MATERIAL: return RuleGroup2::new;
            case QUANTITY: return IntCondition::new;
            case ITEM_DURABILITY: return DurabilityCondition::new;
            case ENCHANTMENT: return EnchantmentPredicate::new;
            case POTION_EFFECT: return PotionEffectCondition::new;
            case ATTACK_DAMAGE: return StatCondition::new;
            default: return LoreFilter::new;
        }
    }

    public Function<JsonObject, ObjectValue<?>> getDeserializer() {
        return deserializer;
    }
}
