/*
 * Plain holder tying a name and an index to a DragNode.
 */
package app.linkage;

class HudEntry {
  String name;
  DragNode owner;
  int index;

  HudEntry(final String n, final DragNode o, final int idx) {
    this.name = n;
    this.owner = o;
    this.index = idx;
  }
}
