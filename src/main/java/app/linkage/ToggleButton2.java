/*
 * Draws a square toggle for one Descriptor2 and keeps its pressed state in step with the
 * descriptor's enabled flag. Left clicks flip the state and write it back to the descriptor; on
 * release the button re-reads the descriptor and flips again if the two disagree. When a DragNode
 * target is set, each toggle reapplies it: the target is activated to match and pulled back on
 * screen.
 */
package app.linkage;

import java.awt.Color;

public class ToggleButton2 extends Component2 {
   private Descriptor2 parent;
   private String label;
   private float scale;
   private boolean pressed;
   private boolean hovered;
   private DragNode target = null;

   /**
    * The descriptor is updated on every flip, so the two stay equal unless something else changes
    * the descriptor.
    */
   private void toggle() {
      this.pressed = !this.pressed;
      this.parent.setEnabled(this.pressed);
      if (this.target != null) {
         this.applyBounds();
      }
   }

   /**
    * The box colour favours pressed over hovered, and the label turns active when either is true.
    */
   @Override
   public void draw() {
      double x = this.getX() + 5.0;
      double y = this.getY();
      double width = this.getActualWidth() - 3.0;
      double height = this.getActualHeight() - 3.0;
      Color boxColor;
      if (this.pressed) {
         boxColor = Palette.getAccent();
      } else if (this.hovered) {
         boxColor = Palette.hover;
      } else {
         boxColor = Palette.background;
      }

      RenderUtils.drawRectOutlineDefault(x, y, width, height, boxColor);
      String text = this.label;
      // The label sits 3 right of and 2 above the button centre, at 8 times scale.
      double textX = this.getX() + this.getActualWidth() / 2.0 + 3.0;
      double textY = this.getY() + this.getActualHeight() / 2.0 - 2.0;
      double textScaleX = (double)(8.0F * this.scale);
      double textScaleY = (double)(8.0F * this.scale);
      Color textColor;
      if (!this.pressed && !this.hovered) {
         textColor = Palette.text;
      } else {
         textColor = Palette.textActive;
      }

      RenderUtils.drawTextDouble(text, textX, textY, textScaleX, textScaleY, textColor);
   }

   /**
    * Hover is dropped only once the mouse has left. Then syncState picks up any change made to the
    * descriptor elsewhere.
    */
   @Override
   public void release() {
      if (this.hovered && !this.isMouseOver()) {
         this.hovered = false;
      }

      this.syncState();
   }

   @Override
   public void activate() {
      this.hovered = true;
   }

   @Override
   public double getHeight() {
      return 26.0;
   }

   @Override
   public void update() {
   }

   @Override
   public double getWidth() {
      return 26.0;
   }

   public ToggleButton2 setTarget(DragNode target) {
      this.target = target;
      return this;
   }

   /**
    * The target is always shown and added to the scene, with its active flag set from pressed. An
    * X or Y outside 0 to the screen size is reset to half the screen size.
    */
   public void applyBounds() {
      if (this.target != null) {
         this.target.setActive(this.pressed);
         this.target.setVisible(true);
         this.target.addToScene();
         Sampler screen = GameClient.getSampler();
         // move the target back to the screen centre when it lies outside the screen
         if (this.target.getY() > screen.getHeight() || this.target.getY() < 0.0) {
            this.target.setY(screen.getHeight() / 2);
         }

         if (this.target.getX() > screen.getWidth() || this.target.getX() < 0.0) {
            this.target.setX((double)(screen.getWidth() / 2));
         }

         // For SnapWidget targets, other selections are cleared and the handle group is
         // deactivated.
         if (this.target instanceof SnapWidget) {
            SnapWidget widget = (SnapWidget)this.target;
            widget.deselectOthers();
            widget.getHandleGroup().setActive(false);
         }
      }
   }

   public ToggleButton2(Descriptor2 parent) {
      this(parent, 1.0F);
   }

   /**
    * Only left clicks toggle; other buttons are ignored.
    */
   @Override
   public void handleInput(InputEvent event) {
      if (event.getButton().equals(MouseButton.LEFT_CLICK)) {
         this.toggle();
      }
   }

   /**
    * Toggling here writes the descriptor's own value back to it, because the flipped pressed now
    * equals isEnabled.
    */
   private void syncState() {
      if (this.parent.isEnabled() != this.pressed) {
         this.toggle();
      }
   }

   /**
    * The label and initial pressed state are read once from the descriptor; later label changes
    * are not picked up.
    */
   public ToggleButton2(Descriptor2 parent, float scale) {
      this.parent = parent;
      this.label = parent.getLabel();
      this.pressed = parent.isEnabled();
      this.scale = scale;
   }
}
