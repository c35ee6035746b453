/*
 * Adds activate, which sets running just as start does; isRunning and stop only delegate to
 * TrackedState.
 */
package app.linkage;

public class ActiveState extends TrackedState{
  @Override
  public boolean isRunning() {
    return super.isRunning();
  }
  @Override
  public void stop() {
    super.stop();
  }
 public void activate() {
   this.setRunning(true);
 }
}
