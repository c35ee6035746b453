package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

/** The social screen's board of friend requests, got and sent: one row for each, kept until the request is gone. */
public class StatusPanel4 extends ShadowPainter {
    private final Map<CachedHandle, AccountPanel> rows = new LinkedHashMap<>();

    public StatusPanel4() {
        super(104.0, 0.0);
        setOpaque(false);
    }

    public void addEntry(CachedHandle request) {
        if (rows.containsKey(request)) {
            return;
        }
        AccountPanel row = new AccountPanel(request.getHandle());
        rows.put(request, row);
        add(row);
    }

    public void removeEntry(CachedHandle request) {
        AccountPanel row = rows.remove(request);
        if (row != null) {
            removeChild(row);
            setNeedsLayout(true);
        }
    }
}
