/*
 * Task that moves the given StageController to phase 3 when run.
 */
package app.linkage;

class Listener6 implements Task2 {
  final StageController scene;

  @Override
  public void run() {
    StageController.assignPhase(this.scene, 3);
  }

  Listener6(final StageController scene) {
    this.scene = scene;
  }
}
