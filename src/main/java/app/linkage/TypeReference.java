/*
 * Names a class from the owner's constant pool by the linked index, with index 0 giving
 * java.lang.Throwable.
 */
package app.linkage;

public class TypeReference
{
    private int typeIndex;
    private Node owner;
    
    public Node getOwner() {
        return this.owner;
    }
    
    public String getTypeName() {
        return ((this.typeIndex == 0) ? "java.lang.Throwable" : this.owner.parent.getConstantPool().getClassName(this.typeIndex));
    }
    
    TypeReference(final Link link) {
        this.owner = (Node)link.target;
        this.typeIndex = link.index;
    }
}
