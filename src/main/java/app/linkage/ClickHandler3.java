/*
 * On any button press, queues a task on a shared executor that dispatches the item's attributes
 * for the owner panel, removes its label from the panel's selected ids and then refreshes the
 * results.
 */
package app.linkage;

import java.awt.Point;

class ClickHandler3 implements PointListener
{
  @Override
  public void onPointPressed(Point point, MouseButton clickType) {
    ModuleManager2.taskExecutor.execute(() -> {
      SearchPanel.dispatchFor(owner, Attributes.fromItem(item));
      SearchPanel.selectedIdsOf(owner).remove(item.getLabel());
      owner.showResults();
    });
  }

  ClickHandler3(SearchPanel panel, SymbolRef parameters) {
    this.owner = panel;
    this.item = parameters;
  }

  final SearchPanel owner;
  final SymbolRef item;
}
