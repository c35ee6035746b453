/*
 * Adds no behaviour of its own; its constructor passes the argument to BlockType2.
 */
package app.linkage;

public class ObjectWrapper2 extends BlockType2
{
  public ObjectWrapper2(Object par1Item) {
    super(par1Item);
  }
}
