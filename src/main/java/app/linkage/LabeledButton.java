/*
 * Shows one WrappedLabel inside a bordered component with a fixed preferred height of 12.0, and
 * passes text through to that label. On each layout pass it places the label over its own bounds
 * and draws the outline. The lifecycle and event hooks do nothing.
 */
package app.linkage;

public class LabeledButton extends Component2 {
   private final WrappedLabel control;

   @Override
   public double getPreferredWidth() {
      // Preferred width is the label's line height plus 9.0 of padding; for example, a line height
      // of 10.0 gives 19.0.
      return this.control.measureLineHeight() + 5.0 + 4.0;
   }

   @Override
   public double getPreferredHeight() {
      return 12.0;
   }

   @Override
   public void onHide() {
   }

   public void setText(String text) {
      this.control.setText(text);
   }

   public String getText() {
      return this.control.getText();
   }

   @Override
   public void onEvent(CallSiteLinker event) {
   }

   @Override
   public void layout() {
      this.control.setX(this.getX());
      // The vertical offset uses the label's current width, read before the width is reset to the
      // component width two lines below.
      this.control.setY(this.getY() + this.getWidth() / 2.0 - this.control.getWidth() / 2.0);
      this.control.setHeight(this.getHeight());
      this.control.setWidth(this.getWidth());
      // Draws the outline in Palette.BORDER on every layout call, after the label has been placed.
      RenderUtils.drawRectOutlineDefault(this.getX(), this.getY(), this.getHeight(), this.getWidth(), Palette.BORDER);
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onStop() {
   }

   public LabeledButton(String text) {
      this.setLayoutEnabled(true);
      this.control = new WrappedLabel(text, 0.7);
      this.control.setColor(Palette.FOREGROUND);
      // The label is the only child, so child handling covers just it.
      this.setChildren(new Component2[]{this.control});
   }
}
