/*
 * Mutable node that links to its parent and holds an int value and a label.
 */
package app.linkage;

final class TreeNode {
   TreeNode parent;
   int value;
   String label;
   
   TreeNode(TreeNode parent, int value, String label) {
      this.parent = parent;
      this.value = value;
      this.label = label;
   }
}
