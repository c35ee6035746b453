package app.linkage;

/**
 * A transition between two states of an {@link AbstractStateManager}: drawn before and after the
 * current state, advanced each tick until it reports finished.
 */
public interface Effect {
    void setTarget(Event2 from, Event2 to);

    void setup(AbstractStateManager manager, Bounds3 bounds, Canvas2 canvas) throws BaseException;

    void render(AbstractStateManager manager, Bounds3 bounds, Canvas2 canvas) throws BaseException;

    void advance(AbstractStateManager manager, Bounds3 bounds, int delta) throws BaseException;

    boolean isFinished();
}
