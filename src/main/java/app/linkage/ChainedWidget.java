/*
 * A panel that takes its height and spacing from an anchor component. On every paint it lays a
 * member panel over its own position and height, then asks the member to lay out its children, so
 * the member follows this panel wherever it is drawn.
 */
package app.linkage;

public class ChainedWidget extends ResizablePanel {

   private final Component2 anchor;
   private final ResizablePanel member;

   public ChainedWidget(Component2 anchor, double width, ResizablePanel member) {
      super(width, 0.0D);
      this.anchor = anchor;
      this.member = member;
   }

   @Override
   public void paint() {
      super.paint();
      this.member.setX(this.getX());
      this.member.setY(this.getY());
      this.member.setWidth(-1.0D);
      this.member.setHeight(this.getHeight());
      this.member.layoutChildren();
   }

   @Override
   public double getSpacing() {
      return this.anchor.getHeight();
   }

   @Override
   public double getHeight() {
      return this.anchor.getHeight();
   }

   /**
    * Same as the main constructor with a width of zero.
    */
   public ChainedWidget(Component2 anchor, ResizablePanel member) {
      this(anchor, 0.0D, member);
   }
}
