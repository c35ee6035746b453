package app.linkage;

/** Lets the chance apply at all times. */
public class TickGuard extends EventFilter<ChanceMeter> {
    public TickGuard(ChanceMeter meter, String name) {
        super(meter, name);
    }
}
