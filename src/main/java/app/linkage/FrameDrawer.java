/*
 * Rebuilds a SnapWidget's tooltip layout when run. The layout is pointed at the widget's target
 * and cleared, then given one colored component for each host setting that ItemFactory can build.
 * Finally it is set to wrap at width 170 and refreshed.
 */
package app.linkage;

class FrameDrawer implements Task2 {
   final SnapWidget target;

   /**
    * Returns the exception unchanged, so callers can write throw rethrow(...).
    */
   private static RenderException rethrow(RenderException exception) {
      return exception;
   }

   FrameDrawer(SnapWidget target) {
      this.target = target;
   }

   @Override
   public void run() {
      TooltipLayout layout = SnapWidget.handlesOf(this.target);
      layout.setHost(this.target.getTarget5());
      layout.clear();

      for (ConfigItem<?, ?> builder : layout.getHost().getSettings()) {
         Component2 component = ItemFactory.createComponent(builder);
         boolean root;

         try {
            if (component == null) {
               // A setting for which ItemFactory returns null adds nothing to the layout.
               continue;
            }
            root = builder.getParent() == null;
         } catch (RenderException exception) {
            throw rethrow(exception);
         }

         // Entries without a parent get the root color, nested ones the child color.
         if (root) {
            component.setColor(Palette.rootColor);
         } else {
            try {
               component.setColor(Palette.childColor);
            } catch (RenderException exception) {
               throw rethrow(exception);
            }
         }

         layout.addComponent(component, new Object[0]);
      }

      // Wrapping and width are set after all components are added, and refresh runs last.
      layout.setWrapping(true);
      layout.setMaxWidth(170.0D);
      layout.refresh();
   }
}
