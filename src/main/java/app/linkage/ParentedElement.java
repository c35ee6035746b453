/*
 * Element subclass that stores the parent given to either constructor and returns it from
 * getParent; the other constructor arguments go to the matching Element constructor unchanged.
 */
package app.linkage;

public class ParentedElement extends Element {
    Element parent;

    public ParentedElement(Element parent, String amlString, ResolvedParameter[] resolvedParameters) {
        super(amlString, resolvedParameters);
        this.parent = parent;
    }

    /**
     * Package-private variant that builds the element from a name and two indexes instead of a
     * single string.
     */
    ParentedElement(String name, int kindIndex, int returnRefIndex, ResolvedParameter[] resolvedParameters, Element parent) {
        super(name, kindIndex, returnRefIndex, resolvedParameters);
        this.parent = parent;
    }

    @Override
    public Element getParent() {
        return parent;
    }
}
