/*
 * Tag widget that remembers its owning panel, with preferred height 8 and preferred width of its
 * text plus 3 units of padding.
 */
package app.linkage;

import java.awt.Color;

public class MenuItemPadded extends TagWidget
{
   @Override public double preferredHeight() {return 8;}
   final EntityPanel owner;

   @Override
   public double preferredWidth()
   {
      return getFont(size).getStringWidth(getText()) + 3;
   }

   public MenuItemPadded(EntityPanel entityPanel, String text, Color color) {super(text, color);this.owner = entityPanel;}
}
