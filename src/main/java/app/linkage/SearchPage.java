package app.linkage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The item page beside the kit editor: a tile for each of the game's items whose name holds the
 * editor's label. A picked item goes into the editor's selected slot and first among the recent
 * items that the search panels offer.
 */
public class SearchPage extends DragNode {
    /** The items picked last, the newest first. */
    public static final List<ValueHandle> results = new ArrayList<>();
    static final int RECENT = 12;

    private final LayoutPanel host;

    public SearchPage(LayoutPanel host) {
        this.host = host;
        setPersistFlags(false, false);
    }

    @Override
    public String getTitle() {
        return host.getLabel();
    }

    /** Builds the tiles again for the items that match the editor's label. */
    public void populate() {
        removeAll();
        String query = host.getLabel().toLowerCase(Locale.ROOT);
        for (ValueHandle handle : ItemScorer.getItems()) {
            if (!handle.getName().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            ShadowPanel tile = new ShadowPanel(handle, false);
            tile.addListener(new PointListener() {
                @Override
                public void onPointPressed(Point point, MouseButton button) {
                    pick(handle);
                }
            });
            add(tile);
        }
    }

    /** Puts the item into the editor's selected slot and first among the recent items. */
    void pick(ValueHandle handle) {
        TimelineView model = host.getModel();
        if (model != null && host.getScale() >= 0 && host.getScale() < model.getItems().size()) {
            model.getItems().set(host.getScale(), StateCodec.fromEnvelope(handle));
        }
        remember(handle);
    }

    static void remember(ValueHandle handle) {
        results.remove(handle);
        results.add(0, handle);
        while (results.size() > RECENT) {
            results.remove(results.size() - 1);
        }
    }
}
