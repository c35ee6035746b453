/*
 * Package-private tag widget that remembers its owning panel, with preferred height 8 and
 * preferred width exactly its text's width.
 */
package app.linkage;

import java.awt.Color;

class MenuItemPlain extends TagWidget
{
   @Override public double preferredHeight() {return 8;}
   final EntityPanel owner;

   @Override
   public double preferredWidth()
   {
      return getFont(size).getStringWidth(getText());
   }

   MenuItemPlain(EntityPanel entityPanel, String text, Color color) {super(text, color);this.owner = entityPanel;}
}
