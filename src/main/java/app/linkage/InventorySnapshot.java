/*
 * Holds one item stack and moves it to and from a buffer; the reading constructor and write use
 * the same field order, so the two must be changed together.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

/** One stack of an inventory as it goes over the social connection: item kind, count, data value and enchantment levels by id. */
public class InventorySnapshot {
    private final int kind;
    private final int count;
    private final int offset;
    private final Map<Short, Short> entries;

    /**
     * Stores the given map itself, not a copy of it.
     */
    public InventorySnapshot(int kind, int count, int offset, Map<Short, Short> entries) {
        this.kind = kind;
        this.count = count;
        this.offset = offset;
        this.entries = entries;
    }

    public InventorySnapshot(ByteBufAccessor buf) {
        this.kind = buf.readVarInt();
        this.count = buf.readVarInt();
        this.offset = buf.readVarInt();
        // A size of zero or less reads no pairs.
        int size = buf.readVarInt();
        // LinkedHashMap keeps the order in which pairs were read, so writing the snapshot again
        // gives the pairs in the same order.
        this.entries = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            entries.put(buf.readShort(), buf.readShort());
        }
    }

    public void write(ByteBufAccessor buf) {
        buf.writeVarInt(kind);
        buf.writeVarInt(count);
        buf.writeVarInt(offset);
        // The count goes before the pairs so the reader knows how many pairs to read.
        buf.writeVarInt(entries.size());
        for (Map.Entry<Short, Short> entry : entries.entrySet()) {
            buf.writeShort(entry.getKey());
            buf.writeShort(entry.getValue());
        }
    }

    public int getKind() {
        return kind;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }

    public Map<Short, Short> getEntries() {
        return entries;
    }
}
