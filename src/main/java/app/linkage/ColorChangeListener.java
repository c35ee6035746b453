/*
 * On a point press with any button, selects the ColorPicker's current option value into the
 * SessionState.
 */
package app.linkage;

import java.awt.Point;

class ColorChangeListener implements PointListener {
  final ColorPicker viewport;
  final SessionState selector;

  ColorChangeListener(final ColorPicker art, final SessionState ons) {
    this.viewport = art;
    this.selector = ons;
  }

  @Override
  public void onPointPressed(final Point e, final MouseButton kei) {
    selector.select(ColorPicker.getOption(viewport).getValue());
  }
}
