/*
 * Matches a component when it is an instance of type2; the class passed to the superclass plays no
 * part in matches.
 */
package app.linkage;

class ClassFilter extends Filter<Component2>
{
    final Class type2;
    
    ClassFilter(final Class clazz, final Class type2) {
        super(clazz);
        this.type2 = type2;
    }
    
    @Override
    public boolean matches(final Component2 component2) {
        return this.type2.isInstance(component2);
    }
}
