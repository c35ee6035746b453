/*
 * Holds an item's name, short id and integer values per game version. selectEntry picks the value
 * for the running version and turns it into either a GlFormatHolder or a NodeRef. Which of the two
 * is used depends on whether Config3.getCachedValue() is 35 or more. getId and resolveEntry read
 * that value again on each call to choose which entry to report.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ItemData {

    private final String name;
    private final Map<GameVersion, Integer> valuesByVersion;
    private final short id;
    private static int initFlag;

    @Nullable
    private NodeRef legacyEntry;
    @Nullable
    private GlFormatHolder modernEntry;

    ItemData(Builder builder) {
        this.name = Builder.nameOf(builder);
        this.id = Builder.idOf(builder);
        // Copies the builder's map into a new ordered map, so later changes to the builder's map
        // do not reach the item, and iteration keeps insertion order.
        this.valuesByVersion = new LinkedHashMap<>(Builder.valuesOf(builder));
    }

    void selectEntry() throws UnsupportedItemException {
        Integer value = null;
        int version = Config3.getCachedValue();
        // Each entry with any protocol threshold at or below the version overwrites value, so the
        // last matching entry in map order wins. With entries (5 → 10) then (30 → 20), version 40
        // gives 20, version 10 gives 10, and version 3 leaves value null.
        for(Map.Entry<GameVersion, Integer> entry : this.valuesByVersion.entrySet()) {
            GameVersion mcVer = (GameVersion)entry.getKey();
            Integer entryValue = (Integer)entry.getValue();
            int[] versions = mcVer.getProtocols();
            int count = versions.length;

            for(int index = 0; index < count; ++index) {
                int threshold = versions[index];
                if (version >= threshold) {
                    value = entryValue;
                }
            }
        }
        // When nothing matched, no entry is set and no exception is thrown, so getId later returns
        // -1.
        if (value != null) {
            if (version >= 35) {
                this.modernEntry = GlFormatHolder.fromId(value);
            } else {
                this.legacyEntry = NodeRef.getAt(value);
            }
            if (this.legacyEntry == null && this.modernEntry == null) {
                throw new UnsupportedItemException(this);
            }
        }

    }

    public static int getInitFlag() {
        return initFlag;
    }

    public static void setInitFlag(int n) {
        ItemData.initFlag = n;
    }

    // Returns 73 while the flag is still 0, otherwise 0
    public static int computeInitCode() {
        int flag = getInitFlag();
        if (flag == 0) {
            return 73;
        }
        return 0;
    }

    static {
        if (computeInitCode() == 0) {
            setInitFlag(37);
        }
    }

    public String getName() {
        return this.name;
    }

    public short getShortId() {
        return this.id;
    }

    /**
     * Returns -1 when the entry for the current side is unset, for example when selectEntry found
     * no value or ran while the cached value was on the other side of 35.
     */
    public int getId() {
        if (Config3.getCachedValue() >= 35) {
            return this.modernEntry == null ? -1 : GlFormatHolder.toId(this.modernEntry);
        } else {
            return this.legacyEntry == null ? -1 : this.legacyEntry.getIndex();
        }
    }

    @Nullable
    public NodeRef getLegacyEntry() {
        return this.legacyEntry;
    }

    @Nullable
    public GlFormatHolder getModernEntry() {
        return this.modernEntry;
    }

    public Object resolveEntry() {
        if (Config3.getCachedValue() >= 35) {
            return this.modernEntry == null ? null : this.modernEntry.getHandle();
        } else {
            return this.legacyEntry == null ? null : this.legacyEntry.getHandle();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** What an entry is made of: its name, its id and its value in each version of the game. */
    public static class Builder {
        private String name;
        private short id;
        private final Map<GameVersion, Integer> values = new LinkedHashMap<>();

        static String nameOf(Builder builder) {
            return builder.name;
        }

        static short idOf(Builder builder) {
            return builder.id;
        }

        static Map<GameVersion, Integer> valuesOf(Builder builder) {
            return builder.values;
        }
    }
}
