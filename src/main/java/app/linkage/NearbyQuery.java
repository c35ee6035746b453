/*
 * Collects name texts with their match modes and provider ids, then hands copies of them, with the
 * key, name, description and type from BaseBuilder, to a new NearbyPlaces.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** Builds a provider that picks items by their name, or those that other providers pick. */
public class NearbyQuery extends BaseBuilder<NearbyQuery> {
    private final List<String> texts = new ArrayList<>();
    private final List<MatchMode3> modes = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();

    public NearbyQuery() {
    }

    public NearbyQuery(BaseBuilder<?> from) {
        super(from);
    }

    /**
     * Adds the text and mode together so that index i of both lists stays paired.
     */
    public NearbyQuery addMatch(String text, MatchMode3 mode) {
        texts.add(text);
        modes.add(mode);
        return this;
    }

    public NearbyQuery match(String text, MatchMode3 mode) {
        return addMatch(text, mode);
    }

    public NearbyQuery addId(String id) {
        ids.add(id);
        return this;
    }

    /**
     * The copies keep later additions to this builder out of providers already built.
     */
    public NearbyPlaces create() {
        return new NearbyPlaces(key, name, description, type, new ArrayList<>(texts), new ArrayList<>(modes), new ArrayList<>(ids));
    }

    public NearbyPlaces build() {
        return create();
    }
}
