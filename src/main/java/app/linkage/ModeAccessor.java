/*
 * Names one enum constant for each game enchantment the add-on refers to, with a static accessor
 * per constant that returns it. Nothing here reads from a game: levelOf, getId, isExcluded and
 * getName always throw IllegalStateException, and labelFor throws too because it calls getName.
 * Only isUnavailable answers, and it answers true for every constant. Code that checks
 * isUnavailable first and stops on true never reaches any of the throwing methods.
 */
package app.linkage;

/** Stand-in for the game's enchantments, one constant for each that the add-on names. There is no game here to read them. */
public enum ModeAccessor {
    /**
     * Declaration order fixes each constant's ordinal() and its place in values(), so inserting or
     * reordering constants shifts both for every constant after the change.
     */
    MODE_ZERO,
    MODE_ONE,
    MODE_TWO,
    MODE_THREE,
    MODE_FOUR,
    MODE_SEVEN,
    MODE_TWELVE,
    MODE_FIFTEEN,
    MODE_SIXTEEN,
    MODE_SEVENTEEN,
    MODE_SEVENTEEN_ALT,
    MODE_EIGHTEEN,
    MODE_TWENTY,
    MODE_TWENTY_2,
    MODE_TWENTY_ONE,
    MODE_TWENTY_TWO,
    MODE_TWENTY_THREE,
    MODE_TWENTY_SIX,
    MODE_FIFTY,
    MODE_SEVENTY,
    FAST_MODE,
    SIZE_MODE,
    ARMOR_MODE,
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    SIXTH,
    SEVENTH,
    EIGHTH,
    NINTH,
    TENTH,
    ELEVENTH,
    TWELFTH,
    THIRTEENTH,
    FIRST_MODE,
    SECOND_MODE,
    THIRD_MODE,
    FOURTH_MODE,
    FIFTH_MODE,
    SIXTH_MODE,
    SEVENTH_MODE,
    EIGHTH_MODE,
    NINTH_MODE,
    TENTH_MODE,
    ELEVENTH_MODE,
    TWELFTH_MODE,
    THIRTEENTH_MODE;

    /**
     * Each of these accessors returns its enum constant, which is the same single instance on
     * every call, so results can be compared with ==.
     */
    public static ModeAccessor modeZero() {
        return MODE_ZERO;
    }

    public static ModeAccessor modeOne() {
        return MODE_ONE;
    }

    public static ModeAccessor modeTwo() {
        return MODE_TWO;
    }

    public static ModeAccessor modeThree() {
        return MODE_THREE;
    }

    public static ModeAccessor modeFour() {
        return MODE_FOUR;
    }

    public static ModeAccessor modeSeven() {
        return MODE_SEVEN;
    }

    public static ModeAccessor modeTwelve() {
        return MODE_TWELVE;
    }

    public static ModeAccessor modeFifteen() {
        return MODE_FIFTEEN;
    }

    public static ModeAccessor modeSixteen() {
        return MODE_SIXTEEN;
    }

    public static ModeAccessor modeSeventeen() {
        return MODE_SEVENTEEN;
    }

    public static ModeAccessor modeSeventeenAlt() {
        return MODE_SEVENTEEN_ALT;
    }

    public static ModeAccessor modeEighteen() {
        return MODE_EIGHTEEN;
    }

    public static ModeAccessor modeTwenty() {
        return MODE_TWENTY;
    }

    public static ModeAccessor modeTwenty2() {
        return MODE_TWENTY_2;
    }

    public static ModeAccessor modeTwentyOne() {
        return MODE_TWENTY_ONE;
    }

    public static ModeAccessor modeTwentyTwo() {
        return MODE_TWENTY_TWO;
    }

    public static ModeAccessor modeTwentyThree() {
        return MODE_TWENTY_THREE;
    }

    public static ModeAccessor modeTwentySix() {
        return MODE_TWENTY_SIX;
    }

    public static ModeAccessor modeFifty() {
        return MODE_FIFTY;
    }

    public static ModeAccessor modeSeventy() {
        return MODE_SEVENTY;
    }

    public static ModeAccessor fastMode() {
        return FAST_MODE;
    }

    public static ModeAccessor sizeMode() {
        return SIZE_MODE;
    }

    public static ModeAccessor armorMode() {
        return ARMOR_MODE;
    }

    public static ModeAccessor first() {
        return FIRST;
    }

    public static ModeAccessor second() {
        return SECOND;
    }

    public static ModeAccessor third() {
        return THIRD;
    }

    public static ModeAccessor fourth() {
        return FOURTH;
    }

    public static ModeAccessor fifth() {
        return FIFTH;
    }

    public static ModeAccessor sixth() {
        return SIXTH;
    }

    public static ModeAccessor seventh() {
        return SEVENTH;
    }

    public static ModeAccessor eighth() {
        return EIGHTH;
    }

    public static ModeAccessor ninth() {
        return NINTH;
    }

    public static ModeAccessor tenth() {
        return TENTH;
    }

    public static ModeAccessor eleventh() {
        return ELEVENTH;
    }

    public static ModeAccessor twelfth() {
        return TWELFTH;
    }

    public static ModeAccessor thirteenth() {
        return THIRTEENTH;
    }

    public static ModeAccessor firstMode() {
        return FIRST_MODE;
    }

    public static ModeAccessor secondMode() {
        return SECOND_MODE;
    }

    public static ModeAccessor thirdMode() {
        return THIRD_MODE;
    }

    public static ModeAccessor fourthMode() {
        return FOURTH_MODE;
    }

    public static ModeAccessor fifthMode() {
        return FIFTH_MODE;
    }

    public static ModeAccessor sixthMode() {
        return SIXTH_MODE;
    }

    public static ModeAccessor seventhMode() {
        return SEVENTH_MODE;
    }

    public static ModeAccessor eighthMode() {
        return EIGHTH_MODE;
    }

    public static ModeAccessor ninthMode() {
        return NINTH_MODE;
    }

    public static ModeAccessor tenthMode() {
        return TENTH_MODE;
    }

    public static ModeAccessor eleventhMode() {
        return ELEVENTH_MODE;
    }

    public static ModeAccessor twelfthMode() {
        return TWELFTH_MODE;
    }

    public static ModeAccessor thirteenthMode() {
        return THIRTEENTH_MODE;
    }

    /** The level of the given enchantment on an item stack of the game. */
    public static int levelOf(Object enchantment, Object stack) {
        // Throws for any arguments, null included, before looking at either of them.
        throw new IllegalStateException("no game is running");
    }

    /** The game's id of this enchantment. */
    public int getId() {
        // Throws for every constant, so no id is available to use as a map key or to compare.
        throw new IllegalStateException("no game is running");
    }

    /** Whether the running game lacks this enchantment; without a game, every one is missing. */
    public boolean isUnavailable() {
        // Answers true for every constant without throwing, which makes it the only query a caller
        // can use to find out that the other queries would fail.
        return true;
    }

    /**
     * Throws for every constant, like the other game queries.
     */
    public boolean isExcluded() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's name of this enchantment at the given level. */
    public String getName(int level) {
        // Throws for every level, zero and negative levels included.
        throw new IllegalStateException("no game is running");
    }

    /**
     * Delegates to getName with the same level, so it throws the same exception.
     */
    public String labelFor(int level) {
        return getName(level);
    }
}
