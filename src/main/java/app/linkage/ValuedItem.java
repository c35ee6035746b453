/*
 * An ActionButton with a caller-chosen preferred width, a spacing of 16 and an empty prepare step;
 * it keeps a reference to its PublishPanel.
 */
package app.linkage;

class ValuedItem extends ActionButton {

   final PublishPanel panel;
   final double width;

   ValuedItem(PublishPanel panel, String text, double width) {
      super(text);
      this.panel = panel;
      this.width = width;
   }

   @Override
   public void prepare() {
   }

   @Override
   public double getPreferredWidth() {
      return this.width;
   }

   @Override
   public double getSpacing() {
      return 16.0D;
   }
}
