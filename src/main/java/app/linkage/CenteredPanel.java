/*
 * Sizes a 100 by 130 panel and centers one StatusOverlay2 menu, raised 15 units.
 */
package app.linkage;

public class CenteredPanel extends ShadowPainter {

  public CenteredPanel() {
    super(100,130);
    final ScrollPanel menu = new StatusOverlay2();
    add(new ShapeBody(getWidth()/2-menu.getWidth()/2,getHeight()/2-menu.getHeight()/2-15,menu), new Object[0]);
  }
}
