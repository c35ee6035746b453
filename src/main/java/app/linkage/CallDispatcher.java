package app.linkage;

/** The game's six direction constants, each reached as a static field of the game's direction type. */
public final class CallDispatcher {
    private CallDispatcher() {
    }

    public static FieldAccessor firstConstant(GameLinks directions) { throw GameLinks.notRunning(); }
    public static FieldAccessor secondConstant(GameLinks directions) { throw GameLinks.notRunning(); }
    public static FieldAccessor thirdConstant(GameLinks directions) { throw GameLinks.notRunning(); }
    public static FieldAccessor fourthConstant(GameLinks directions) { throw GameLinks.notRunning(); }
    public static FieldAccessor fifthConstant(GameLinks directions) { throw GameLinks.notRunning(); }
    public static FieldAccessor sixthConstant(GameLinks directions) { throw GameLinks.notRunning(); }
}
