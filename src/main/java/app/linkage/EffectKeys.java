package app.linkage;

/** The potion kinds that modules ask the player about, by their ids in the game. */
public final class EffectKeys {
    private EffectKeys() {
    }

    public static NodeRef speed() {
        return NodeRef.getAt(1);
    }

    public static NodeRef haste() {
        return NodeRef.getAt(3);
    }

    public static NodeRef miningFatigue() {
        return NodeRef.getAt(4);
    }

    public static NodeRef jumpBoost() {
        return NodeRef.getAt(8);
    }

    public static NodeRef naturalRegeneration() {
        return NodeRef.getAt(10);
    }
}
