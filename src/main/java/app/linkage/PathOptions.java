package app.linkage;

import java.util.Vector;

/** What a search over block positions looks for: where it may end, how deep it goes, how a result scores. */
public interface PathOptions<T> {
    /** The most steps a result may have. */
    int getFlags();

    /** Whether a result may end at the position. */
    boolean accepts(BlockPos3 pos);

    /** The score of a result; the lowest wins. */
    int parse(Vector<T> result);
}
