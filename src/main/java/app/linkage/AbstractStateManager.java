/*
 * Routes input, drawing and timed updates to one current state picked from a map of registered
 * states keyed by id, and switches states through two Effect objects run one after the other.
 * setStateById records the target state and both effects. Each update then advances the first
 * effect until it finishes, swaps in the pending state, and advances the second effect until it
 * finishes; only then does the current state update again. While either effect is set, every input
 * callback is dropped and isActive reports false. Subclasses register states in init, which
 * handle(Bounds3) calls before initialising and entering them, and may override the four empty
 * hooks around drawing and updating.
 */
package app.linkage;

import java.util.HashMap;

public abstract class AbstractStateManager implements Listener4, Drawable {
  /**
   * Keyed by each state's getId(); adding a state whose id is already present replaces the earlier
   * one.
   */
  private HashMap<Integer, Event2> states = new HashMap<Integer, Event2>();
  private Event2 currentState;
  /**
   * Target of a requested switch; it becomes current when listener finishes and is cleared at that
   * same moment.
   */
  private Event2 pendingState;
  /**
   * Effect run before the swap; while it is non-null, drawing and updating use it and not
   * fallbackListener.
   */
  private Effect listener;
  /**
   * Effect run after the swap; it is given the new and old states at the moment the swap happens.
   */
  private Effect fallbackListener;
  private String name;
  private Bounds3 context;

  protected void onPreUpdate(Bounds3 g, Canvas2 c) throws BaseException {
  }

  protected void onPostUpdate(Bounds3 g, Canvas2 c) throws BaseException {
  }

  protected void onPreTransition(Bounds3 g, int delta) throws BaseException {
  }

  protected void onTransition(Bounds3 g, int delta) throws BaseException {
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean isActive() {
    // Reports false during a switch, otherwise whatever the current state reports.
    return hasListeners() ? false : this.currentState.isActive();
  }

  @Override
  public void reset() {
  }

  @Override
  public void start() {
  }

  @Override
  public void onSelect(int positionX) {
    // Like every input callback in this class, ignored while a switch is running, so neither the
    // outgoing nor the incoming state gets input mid-transition.
    if (hasListeners()) {
      return;
    }

    this.currentState.onSelect(positionX);
  }

  @Override
  public void onRelease(int positionX) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onRelease(positionX);
  }

  @Override
  public void onFocus(int positionY) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onFocus(positionY);
  }

  @Override
  public void onChange(int changeX) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onChange(changeX);
  }

  @Override
  public void onKey(int keyCode, char rawInput) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onKey(keyCode, rawInput);
  }

  @Override
  public void onPair(int keyCode, int secondCode) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onPair(keyCode, secondCode);
  }

  @Override
  public void onCharKey(int keyPressed, char keyChar) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onCharKey(keyPressed, keyChar);
  }

  @Override
  public void onIndexed(int index) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onIndexed(index);
  }

  @Override
  public void onRange(int start, int end) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onRange(start, end);
  }

  @Override
  public void onDepth(int depthAmount) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onDepth(depthAmount);
  }

  @Override
  public void onDelta(int delta) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onDelta(delta);
  }

  @Override
  public void onHeight(int height) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onHeight(height);
  }

  @Override
  public void onTriple(int a, int b, int c) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onTriple(a, b, c);
  }

  @Override
  public void onTriB(int a, int b, int c) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onTriB(a, b, c);
  }

  @Override
  public void onQuad(int width, int height, int length, int popTopRight) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onQuad(width, height, length, popTopRight);
  }

  @Override
  public void onQuadB(int horizontalStart, int verticalStart, int horizontalEnd, int verticlEnd) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onQuadB(horizontalStart, verticalStart, horizontalEnd, verticlEnd);
  }

  @Override
  public void onQuadA(int horizontalStart, int verticalStart, int horizontalEnd, int verticlEnd) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onQuadA(horizontalStart, verticalStart, horizontalEnd, verticlEnd);
  }

  @Override
  public void onSingle(int indexed) {
    if (hasListeners()) {
      return;
    }

    this.currentState.onSingle(indexed);
  }

  @Override
  public void setInputSource(InputState input) {
  }

  public void addState(Event2 newState) {
    this.states.put(new Integer(newState.getId()), newState);

    // Registering also makes the new state current only while the current state's id is -1; the
    // constructor's TargetListener is the first current state.
    if (this.currentState.getId() == -1) {
      this.currentState = newState;
    }
  }

  public Event2 getState(int index) {
    return this.states.get(new Integer(index));
  }

  public Event2 getCurrentState() {
    return this.currentState;
  }

  public int getCurrentStateId() {
    return this.currentState.getId();
  }

  public Bounds3 getContext() {
    return this.context;
  }

  public abstract void init(Bounds3 context) throws BaseException;

  @Override
  public final void handle(Bounds3 context) throws BaseException {
    // Context is stored before init, so getContext() already works inside a subclass's init.
    this.context = context;
    init(context);

    // Every registered state, including those added in init, is initialised before the current
    // state is entered.
    for (Event2 state : this.states.values()) {
      state.init(context, this);
    }

    if (this.currentState != null) {
      this.currentState.enter(context, this);
    }
  }

  @Override
  public final void handle(Bounds3 context, Canvas2 c) throws BaseException {
    onPreUpdate(context, c);

    // Only one effect draws per frame: listener if set, else fallbackListener; its setup runs
    // before the state draws and its render after.
    if (this.listener != null) {
      this.listener.setup(this, context, c);
    } else if (this.fallbackListener != null) {
      this.fallbackListener.setup(this, context, c);
    }

    this.currentState.render(context, this, c);

    if (this.listener != null) {
      this.listener.render(this, context, c);
    } else if (this.fallbackListener != null) {
      this.fallbackListener.render(this, context, c);
    }

    onPostUpdate(context, c);
  }

  @Override
  public final void handle(Bounds3 context, int delta) throws BaseException {
    onPreTransition(context, delta);

    // Phase one: the current state is not updated until listener reports finished.
    if (this.listener != null) {
      this.listener.advance(this, context, delta);

      if (!this.listener.isFinished()) {
        return;
      }

      // On finishing, the old state leaves before the pending one enters, and fallbackListener
      // then receives (new, old) so it runs with the state already swapped.
      this.currentState.leave(context, this);
      Event2 oldState = this.currentState;

      this.currentState = this.pendingState;
      this.pendingState = null;
      this.listener = null;

      this.currentState.enter(context, this);

      if (this.fallbackListener != null) {
        this.fallbackListener.setTarget(this.currentState, oldState);
      }
    }

    // Phase two starts on the same tick as the swap; the state is still not updated until
    // fallbackListener finishes.
    if (this.fallbackListener != null) {
      this.fallbackListener.advance(this, context, delta);

      if (!this.fallbackListener.isFinished()) {
        return;
      }

      this.fallbackListener = null;
    }

    // Reached only with no effect pending, so onTransition runs only on ticks where the state
    // itself updated.
    this.currentState.update(context, this, delta);
    onTransition(context, delta);
  }

  public void setStateById(int id, Effect listener, Effect fallbackListener) {
    // Null effects become EmptyListener objects, so both phases always have an effect to advance.
    if (listener == null) {
      listener = new EmptyListener();
    }

    if (fallbackListener == null) {
      fallbackListener = new EmptyListener();
    }

    this.listener = listener;
    this.fallbackListener = fallbackListener;
    this.pendingState = getState(id);

    if (this.pendingState == null) {
      throw new RuntimeException("No game state registered with the ID: " + id);
    }

    // listener receives (current, pending), in that order.
    this.listener.setTarget(this.currentState, this.pendingState);
  }

  public void changeState(int id) {
    setStateById(id, new EmptyListener(), new EmptyListener());
  }

  // Input is not forwarded to the current state while a transition is running.
  private boolean hasListeners() {
    return (this.listener != null) || (this.fallbackListener != null);
  }

  public int getStateCount() {
    // Counts distinct ids, not calls to addState.
    return this.states.keySet().size();
  }

  @Override
  public String getName() {
    return this.name;
  }

  public AbstractStateManager(String name) {
    this.name = name;

    // The current state starts as a TargetListener, so the delegating methods have a target before
    // any state is added.
    this.currentState = new TargetListener(this);
  }
}
