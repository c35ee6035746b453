/*
 * Pairs a fixed array of names with a types array that stays null until setTypes runs.
 */
package app.linkage;

public class MethodSignature2
{
    private final String[] names;
    private Class[]        types;

    public String[] getNames()
    {
        return names;
    }

    public void setTypes(final Class[] types)
    {
        this.types = types;
    }

    public Class[] getTypes()
    {
        return types;
    }

    public MethodSignature2(final String... names)
    {
        // A caller-supplied array is kept by reference, not copied.
        this.names = names;
    }
}
