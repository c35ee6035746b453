/*
 * On a point press, activates the panel through FormField.activate only when neither the panel nor
 * FormField.getTarget(panel) is disabled; the mouse button is ignored.
 */
package app.linkage;

import java.awt.Point;

class PanelClickListener implements PointListener {
   final FormField panel;
   @Override
   public void onPointPressed(Point position, MouseButton action) {
      if (!this.panel.isDisabled() && !FormField.getTarget(this.panel).isDisabled()) {
         FormField.activate(this.panel);
      }
   }
   PanelClickListener(FormField panel) {
      this.panel = panel;
   }
}
