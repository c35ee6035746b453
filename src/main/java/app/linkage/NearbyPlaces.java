/*
 * An Account2 whose test accepts an item when any provider named in ids accepts it, or when the
 * item's name passes one of the match modes against its paired text.
 */
package app.linkage;

import java.util.List;

/** A provider that picks items whose name matches one of its texts, or that a provider it names picks. */
public class NearbyPlaces extends Account2 {
    public NearbyPlaces(String name, String title, String description, BuildFlag type,
                        List<String> texts, List<MatchMode3> modes, List<String> ids) {
        super(name, title, description, type, item -> matches(item, texts, modes, ids), null);
    }

    /**
     * Named providers are asked first, and an id with no registered provider is skipped; mode i
     * tests text i.
     */
    private static boolean matches(ValueHandle item, List<String> texts, List<MatchMode3> modes, List<String> ids) {
        for (String id : ids) {
            Account2 other = ProviderRegistry.getByName(id);
            if (other != null && other.accepts(item)) {
                return true;
            }
        }
        // Skips reading the item's name when there is no text to compare.
        if (texts.isEmpty()) {
            return false;
        }
        String itemName = item.getName();
        for (int i = 0; i < texts.size(); i++) {
            if (modes.get(i).test(itemName, texts.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static NearbyQuery of(BaseBuilder<?> builder) {
        return new NearbyQuery(builder);
    }
}
