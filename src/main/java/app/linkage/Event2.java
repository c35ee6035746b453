package app.linkage;

/**
 * One state of an {@link AbstractStateManager}, registered by id; it receives the manager's input
 * while it is current.
 */
public interface Event2 extends Drawable {
    int getId();

    void init(Bounds3 bounds, AbstractStateManager manager) throws BaseException;

    void enter(Bounds3 bounds, AbstractStateManager manager) throws BaseException;

    void leave(Bounds3 bounds, AbstractStateManager manager) throws BaseException;

    void render(Bounds3 bounds, AbstractStateManager manager, Canvas2 canvas) throws BaseException;

    void update(Bounds3 bounds, AbstractStateManager manager, int delta) throws BaseException;
}
