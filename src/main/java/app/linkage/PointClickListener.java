/*
 * Activates its ClickablePanel when a point is pressed, unless that panel or the panel
 * ClickablePanel.rootOf returns is locked; the point and mouse button are not used.
 */
package app.linkage;

import java.awt.Point;

class PointClickListener implements ClickListener
{
    final ClickablePanel panel;

    public void onPointPressed (Point pt, MouseButton ct)
    {
        if (panel.isLocked() || ClickablePanel.rootOf(panel).isLocked())
            return;
        
        ClickablePanel.activate(panel);
    }

    PointClickListener (ClickablePanel clickablePanel)
    {
        panel = clickablePanel;
    }
}
