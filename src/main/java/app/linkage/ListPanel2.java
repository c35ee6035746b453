/*
 * A row of nine tile widgets, each tied to one item of the LayoutPanel's model by its index.
 * layoutChildren places the tiles left to right, refreshes each tile's icon from its model item
 * and borders the tile whose index equals the panel's scale. Selecting a tile goes through a
 * SelectHandler built with that tile's index.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ListPanel2 extends Component2 {

   private LayoutPanel model;
   private List<TileWidget> tiles = new ArrayList();


   @Override
   public void setX(double x) {
      super.setX(x);
   }

   @Override
   public void handleInput(CallSiteLinker fb) {
   }

   @Override
   public void start() {
   }

   @Override
   public void paint() {
   }

   @Override
   public void reset() {
   }

   @Override
   public void stop() {
   }

   // Lays the tiles out in a row and borders the selected one.
   @Override
   public void layoutChildren() {
      double y = this.getY() + 10.0D;
      double x = this.getX() + 5.0D;

      for(int i = 0; i < this.tiles.size(); ++i) {
         TileWidget tile = (TileWidget)this.tiles.get(i);
         tile.setX(x);
         tile.setY(y);
         // Tile i reads model item i, so the model must hold at least nine items or get(i) throws.
         tile.setIcon(((StateCodec)this.model.getModel().getItems().get(i)).buildEnvelope());
         // Tiles sit edge to edge: each starts where the previous one ended, beginning 5 to the
         // right of the panel.
         x += tile.getWidth();
         tile.setBordered(this.model.getScale() == i);
      }

      super.layoutChildren();
   }

   public ListPanel2(LayoutPanel area) {
      this.model = area;

      for(int i = 0; i < 9; ++i) {
         TileWidget tile = new TileWidget(Palette.surface, Palette.background, 0);
         tile.setAction(new SelectHandler(this, area, i));
         this.tiles.add(tile);
         this.addChildren(new Component2[]{tile});
      }

   }

   @Override
   public double getPreferredWidth() {
      return 250.0D;
   }

   @Override
   public double getSpacing() {
      return 50.0D;
   }
}
