/*
 * Carries a player's health, max health, absorption, hurt time and potion effects, and reads and
 * writes them through a ByteBufAccessor in one fixed field order.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerState2 {

    private final Map<Short, Integer> potionEffects;
    private final int hurtTime;
    private final float health;
    private final float absorption;
    private final float maxHealth;
    
    public PlayerState2(float health, float maxHealth, float absorption, int hurtTime, Map<Short, Integer> potionEffects) {
        this.health = health;
        this.maxHealth = maxHealth;
        this.absorption = absorption;
        this.hurtTime = hurtTime;
        // The map is stored as passed in, so getPotionEffects returns that same object.
        this.potionEffects = potionEffects;
    }

    public Map<Short, Integer> getPotionEffects() {
        return potionEffects;
    }

    public float getHealth() {
        return health;
    }

    public float getAbsorption() {
        return absorption;
    }

    public int getHurtTime() {
        return hurtTime;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    /**
     * The field order must match writeTo: three floats, an int, a var-int count, and then that
     * many pairs of a short type id and a var-int duration.
     */
    PlayerState2(ByteBufAccessor buf) {
        this.health = buf.readFloat();
        this.maxHealth = buf.readFloat();
        this.absorption = buf.readFloat();
        this.hurtTime = buf.readInt();

        this.potionEffects = new LinkedHashMap<>();
        int size = buf.readVarInt();
        for(int i = 0; i < size; i++) {
            short typeId = buf.readShort();
            int duration = buf.readVarInt();
            // A repeated type id overwrites the earlier duration, so the map can end up smaller
            // than the count read, and writeTo then writes the smaller count.
            this.potionEffects.put(typeId, duration);
        }
    }

    public void writeTo(ByteBufAccessor buffer) {
        buffer.writeFloat(health);
        buffer.writeFloat(maxHealth);
        buffer.writeFloat(absorption);
        buffer.writeInt(hurtTime);
        buffer.writeVarInt(potionEffects.size());
        for(Map.Entry<Short, Integer> effect : potionEffects.entrySet()) {
            buffer.writeShort(effect.getKey().shortValue());
            buffer.writeVarInt(effect.getValue().intValue());
        }
    }

}
