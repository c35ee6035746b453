/*
 * Painter2 type that exposes a raw entry list for reading and replacement.
 */
package app.linkage;

import java.util.List;

public interface EntryListHolder extends Painter2
{
    public List getEntries();
    
    public void setEntries(List entries);
}
