/*
 * Moves an on-screen figure by random wandering. While visible, update runs one wander step per
 * timer unit elapsed since the last update. Each step may add a small nudge to the pending
 * offsets, which are then added to velocity. Only the whole-unit part of velocity is scaled by the
 * speed preference and sent through moveBy to Mover, and only when no enabled MotionModule2 is
 * found and movement is enabled. The fractional part carries over to the next update.
 */
package app.linkage;

import java.util.Random;

public abstract class Actor {
  /**
   * Shared by every Actor; the static initializer installs a one-slot array when none has been
   * set.
   */
  private static Component2[] pool;

  /**
   * Looked up from the module manager on first use and cached for all actors; a null result is
   * looked up again on the next update.
   */
  private static MotionModule2 pauseState;

  private final Random random;
  private boolean onGround;
  private boolean running;
  private boolean visible;
  float travelX;
  float travelY;
  private int dirX;
  private int dirY;
  /**
   * Nudges collected by wander, added to velocity once per visible update and then cleared.
   */
  private int pendingX;
  private int pendingY;

  float viewWidth;
  float viewHeight;

  private int ticks;

  float velocityX;
  float velocityY;
  float speed = 3f;

  float scale = 1f;

  private Timer timer;

  public void render(final ScreenDrawEvent screenDrawEvent) {}

  public void setOnGround(final boolean o) {
    this.onGround = o;
  }

  public void setRunning(final boolean j) {
    this.running = j;
  }

  public abstract boolean hasVerticalRoom();

  public static void setPool(final Component2[] x) {
    Actor.pool = x;
  }

  /**
   * Polls every 10 ms and returns true on timeout, false once running. With millis=100 it gives up
   * after the 11th sleep, since count must exceed 100/10. Any millis below 10 times out after one
   * sleep.
   */
  public boolean waitUntilRunning(final long millis) {
    final int len = 10;
    int count = 0;
    while (!this.isRunning()) {
      Timing.sleep(len);
      if (++count > millis/len)
        return true;
    }
    return false;
  }

  public float getScale() {
    return this.scale;
  }

  public float getVelocityY() {
    return this.velocityY;
  }

  public Actor() { this.random = new Random(); }

  public boolean isRunning() { return this.running; }

  public boolean isOnGround() { return this.onGround; }

  static { if (getPool() == null) setPool(new Component2[1]); }

  public float getVelocityX() { return this.velocityX; }

  public Actor setSpeed(final float s) {
    this.speed = s;
    return this;
  }

  public void setVisible(final boolean v) {
    this.visible = v;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public Actor setScale(final float s){
    this.scale = s;
    return this;
  }

  public abstract boolean hasHorizontalRoom();

  public static Component2[] getPool() {
    return Actor.pool;
  }

  /**
   * Does nothing while the state is inactive. Otherwise it sets running only when both room checks
   * pass and each velocity component is under 1 in magnitude. It never clears running.
   */
  public void start() {
    if (Settings.getState().isInactive()) return;
    final boolean horizontalRoom = hasHorizontalRoom();
    final boolean verticalRoom = hasVerticalRoom();
    if (horizontalRoom && verticalRoom) {
      if (Math.abs(this.velocityX) < 1f && Math.abs(this.velocityY) < 1f) {
        this.running = true;
      }
    }
  }

  public void update(final ActionEvent3 e) {
    if (this.visible) {
      if (timer == null) {
        this.timer = new Timer();
        timer.setTime(-1L);
      }
      long elapsed = timer.getElapsed();
      timer.reset();
      while (elapsed --> 0) {
          wander();
      }velocityX += pendingX;
      velocityY += pendingY;
    }
    viewWidth = e.getView().getWidth();
    viewHeight = e.getView().getHeight();
    // Casting truncates toward zero: velocityX 2.7 moves 2 units now and keeps 0.7, and -1.3 moves
    // -1 and keeps -0.3.
    int dx = (int) velocityX; int dy = (int) velocityY;
    float rx = velocityX-dx;
    float ry = velocityY-dy;
    boolean canLeft = Math.abs(dx) > 0;
    boolean canRight = Math.abs(dy) > 0;
    if (canLeft == false) dx = 0;
    if (canRight == false) dy = 0;
    // Preference 1 gives 0.8·0.8·0.8·8 = 4.096 and preference 0 gives 0.064.
    float mv = Settings.getPreferences().getSpeed()*.6f + .2f;
    mv = mv * mv * mv * 8;
    float moveX = dx * mv;
    float moveY = dy * mv;
    // y is -1, so the vertical move is passed with its sign flipped.
    int x = -1;
    int y = x;
    if (pauseState == null) {
      pauseState = AppController.current.getModuleManager().getModule(MotionModule2.class);
    }
    if (pauseState == null || !pauseState.isEnabled()) {
      if (Settings.getState().isMovementEnabled())
      {
        moveBy(moveX, moveY*y);
      }
    }
    travelX += Math.abs(moveX * .15);
    travelY += Math.abs(moveY * .15);
    velocityX = rx;
    velocityY = ry;
    pendingX = 0;
    pendingY = 0;
  }

  public float getTravelY() {
    return this.travelY;
  }

  public void moveBy(final float x, final float y){
    Mover.move(x,y);
  }

  public float getTravelX() {
    return this.travelX;
  }

  /**
   * Advances ticks. At a random threshold of 250 to 299, ticks resets to a negative value and a
   * new direction is drawn. While ticks is negative no nudge is made. Otherwise each axis is
   * dropped with 2-in-10 odds, and the rest is added to pending with 1-in-20 odds.
   */
  private void wander() {
    ticks++;
    if (ticks >= 250 + random.nextInt(50)) {
      ticks = MathUtil.randomInt(random,-100, -50);
      dirX = MathUtil.randomInt(random,-1,2);
      dirY = -MathUtil.randomInt(random,-1,2);
    }
    int dx = dirX;
    int dy = dirY;
    if (random.nextInt(10) < 2) dx = 0;
    if (random.nextInt(10) < 2) dy = 0;
    if (ticks < 0) {dx = 0; dy = 0;}

    if (random.nextInt(20) == 1) {
      pendingX += dx;
      pendingY += dy;
    }
    // A horizontal nudge against the current horizontal velocity is discarded; vertical nudges are
    // not checked.
    if (velocityX > 0 && pendingX < 0 || velocityX < 0 && pendingX > 0) {
      pendingX = 0;
    }
  }
}
