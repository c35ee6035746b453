/*
 * fromQuery runs a query and its arguments through MethodLinker11 on the shared db and wraps the
 * result; getItems has that db list the wrapped handle.
 */
package app.linkage;

import java.util.List;

public class ElementList extends NamedItem {
    public List getItems() {
        return AppContext2.instance().db.list(getHandle());
    }

    public static ElementList fromQuery(String query, Object... args) {
        return new ElementList(MethodLinker11.invokeVia(AppContext2.instance().db, query, args));
    }

    public ElementList(Object handle) {
        super(handle);
    }
}
