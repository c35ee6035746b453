/*
 * Lays out a titled panel on every draw before painting it. The title text is centred horizontally
 * 18 units below the panel top, one box sits just left of it, an optional extra box sits right of
 * it, and the action button is centred over the title. While the button is active, the title and
 * boxes are hidden and a divider is drawn across the button after the base painting.
 */
package app.linkage;

class InfoPanel extends ShadowPainter {
   final TextLabel6 titleBar;
   final BoxShape titleLabel;
   final BoxShape extraLabel;

   final ActionButton actionButton;
   final ActivatableComponent owner;

   @Override
   public void draw() {
      // The title is placed first because every other element is positioned from its coordinates;
      // with x=100, width 200 and text width 40 the title starts at 100+100-20=180.
      this.titleBar.setX(getX() + getWidth() / 2.0D - this.titleBar.getTextWidth() / 2.0D);
      this.titleBar.setY(getY() + 18.0D);
      this.titleLabel.setX(this.titleBar.getX() - 8.0D);
      this.titleLabel.setY(this.titleBar.getY() + 1.0D);
      this.actionButton.setX(getX() + getWidth() / 2.0D - this.actionButton.getWidth() / 2.0D);
      this.actionButton.setY(this.titleBar.getY() - 8.0D);
      this.titleBar.setVisible(!this.actionButton.isActive());
      // The box left of the title appears only on hover, and never while the button is active.
      this.titleLabel.setVisible(!this.actionButton.isActive() && isHovered());
      // The extra box is optional and may be null, so it is positioned only when present.
      if (this.extraLabel != null) {
         this.extraLabel.setX(this.titleBar.getX() + this.titleBar.getWidth() + 3.0D);
         this.extraLabel.setY(this.titleBar.getY() + 1.0D);
         this.extraLabel.setVisible(!this.actionButton.isActive());
      }

      super.draw();
      if (this.actionButton.isActive()) {
         // The divider starts 10 units into the button and 17 below its top, and is 31 units
         // shorter than the button, so a 131-wide button gets a 100-wide line.
         RenderUtils.drawHorizontalLine(this.actionButton.getX() + 10.0D, this.actionButton.getY() + 17.0D, this.actionButton.getWidth() - 31.0D, 1.0F, Palette.DIVIDER);
      }

   }

   InfoPanel(final ActivatableComponent owner, double width, double height, TextLabel6 titleBar, BoxShape titleLabel, ActionButton actionButton, BoxShape extraLabel) {
      super(width, height);
      this.owner = owner;
      this.titleBar = titleBar;
      this.titleLabel = titleLabel;
      this.actionButton = actionButton;
      this.extraLabel = extraLabel;

   }

   private static HookException passThrough(HookException exception) {
      return exception;
   }
}
