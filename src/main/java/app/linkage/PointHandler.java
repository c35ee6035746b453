/*
 * Click listener that hands each pressed point and mouse button to StatusRow.attachPopup along
 * with its own status row.
 */
package app.linkage;

import java.awt.Point;

class PointHandler implements ClickListener
{
    final StatusRow statusRow;
    
    @Override
    public void onPointPressed(final Point point, final MouseButton type) {
        StatusRow.attachPopup(this.statusRow, point, type);
    }
    
    PointHandler(final StatusRow statusRow) {
        this.statusRow = statusRow;
    }
}
