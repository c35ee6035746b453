package app.linkage;

/**
 * Stand-in for the game's enchantment helper: the level of an enchantment on a stack and the
 * bonuses that the enchantments give. There is no game here.
 */
public final class ServiceCalls {
    private static final Modifier HANDLE = new Modifier();

    private ServiceCalls() {
    }

    /** The level of the enchantment with the given id on the stack. */
    public static int callWithIndex(int enchantment, ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public static int enchantmentBonus(int enchantment, ValueHandle stack) {
        return callWithIndex(enchantment, stack);
    }

    /** The extra damage that the enchantments of the stack deal to the given kind of creature. */
    public static float computeFloatAlt(ValueHandle stack, Team creature) {
        throw new IllegalStateException("no game is running");
    }

    /** The protection that the enchantments of the stacks give against the given damage. */
    public static int callWithArray(ValueHandle[] stacks, EnchantmentRegistry source) {
        throw new IllegalStateException("no game is running");
    }

    public static int protectionScore(ValueHandle[] stacks, EnchantmentRegistry source) {
        return callWithArray(stacks, source);
    }

    /** The game's shared protection counter, which {@link #callWithNodes} adds to. */
    public static Modifier getHandle() {
        return HANDLE;
    }

    /** Adds the protection of each enchantment of the stacks to the counter. */
    public static void callWithNodes(Modifier modifier, ValueHandle[] stacks) {
        throw new IllegalStateException("no game is running");
    }

    /** A protection counter against one source of damage. */
    public static final class Modifier {
        private int value;
        private EnchantmentRegistry source;

        public int getValue() {
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public EnchantmentRegistry getSource() {
            return this.source;
        }

        public void setSource(EnchantmentRegistry source) {
            this.source = source;
        }
    }
}
