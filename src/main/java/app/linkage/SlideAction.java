/*
 * apply passes true to LimitedRotation no matter what value it gets, then asks the controller's
 * handler whether it handles the controller.
 */
package app.linkage;

class SlideAction extends LimitedRotation {
  final Controller controller;

  SlideAction(final Controller art, final TextField2 e, final float x,final float y) {
    super(e, x, y);
    this.controller = art;
  }

  @Override
  public void apply(final boolean value) {
    super.apply(true);
    if (Controller.getHandler(controller).handles(controller)) {

    }
  }
}
