/*
 * A contract for arranging components, with options for each item, an anchor and a layout pass.
 */
package app.linkage;

import java.util.List;

public interface Layout {

    List<Component2> getItems();

    void setItemOption(Component2 item, Object... params);

    double getMaxExtentX();

    double getMaxExtentY();

    void setAnchor(Component2 anchor);

    void layout();

    void removeItem(Component2 item);
}
