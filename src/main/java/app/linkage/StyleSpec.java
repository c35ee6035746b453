/*
 * Holds a style as a kind, a count, an offset and a short-to-short entry map, converting to and
 * from InventorySnapshot and into a ValueHandle builder. A kind of 0 means empty: fromSnapshot and
 * createBuilder both return null for it. equals and hashCode use all four fields, so specs with
 * matching fields and entries compare and hash alike.
 */
package app.linkage;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StyleSpec {
    private final int kind;

    private final int count;

    private final int offset;

    /**
     * Stored as the caller's map itself, so later changes to it show through; it must be non-null,
     * as hasEntries, equals, hashCode and createBuilder all call into it.
     */
    private final Map<Short, Short> entries;

    public StyleSpec(
            int kind,
            int count,
            int offset,
            Map<Short, Short> entries
    ) {
        this.kind = kind;
        this.count = count;
        this.offset = offset;
        this.entries = entries;
    }

    public boolean hasEntries() {
        return !this.entries.isEmpty();
    }

    public InventorySnapshot copy() {
        return new InventorySnapshot(this.kind, this.count, this.offset, this.entries);
    }

    public Map<Short, Short> getEntries() {
        return this.entries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            StyleSpec oh = (StyleSpec) o;
            if (this.kind != oh.kind) {
                return false;
            } else if (this.count != oh.count) {
                return false;
            } else if (this.offset != oh.offset) {
                return false;
            } else if (this.entries.size() != oh.entries.size()) {
                return false;
            } else {
                return this.entries.equals(oh.entries);
            }
        } else {
            return false;
        }
    }

    public int getKind() {
        return this.kind;
    }

    // A kind of 0 marks an empty snapshot.
    @Nullable
    public static StyleSpec fromSnapshot(@Nullable InventorySnapshot snapshot) {
        // A missing snapshot and an empty one both give null.
        if (snapshot != null && snapshot.getKind() != 0) {
            return new StyleSpec(snapshot.getKind(), snapshot.getCount(), snapshot.getOffset(), snapshot.getEntries());
        } else {
            return null;
        }
    }

    public int getCount() {
        return this.count;
    }

    public int getOffset() {
        return this.offset;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals checks, so equal specs hash alike.
        int result = this.kind;
        result = 31 * result + this.count;
        result = 31 * result + this.offset;
        return 31 * result + this.entries.hashCode();
    }

    @Nullable
    public ValueHandle createBuilder() {
        if (this.kind == 0) {
            return null;
        } else {
            // A kind of 0 never reaches here, so forId only sees non-zero kinds.
            ClassFilter2 filter = ClassFilter2.forId(this.kind);
            // An invalid filter gives null, just like kind 0.
            if (filter.isValid()) {
                ValueHandle builder = ValueHandle.of(filter);
                // The offset feeds the flags and the count feeds the size.
                builder.setFlags(this.offset);
                builder.setSize(this.count);
                if (!this.entries.isEmpty()) {
                    for (Map.Entry<Short, Short> entry : this.entries.entrySet()) {
                        // Keys without a registered mode are skipped: with entries {3=5, 9=1} and
                        // only key 3 known, one value is set.
                        ModeAccessor mode = EntryRegistry2.getEntry((short) entry.getKey());
                        if (mode != null) {
                            builder.setAt(mode, (short) entry.getValue());
                        }
                    }
                }
                return builder;
            } else {
                return null;
            }
        }
    }
}
