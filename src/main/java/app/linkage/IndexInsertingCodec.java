/*
 * Splices one extra key/value entry into the key and value arrays at a fixed position before
 * handing them to the base codec's insertEntries. Kinds 3 and 4 take two slots, and the second
 * slot is zeroed. Arrays shorter than that position pass through unchanged.
 */
package app.linkage;

class IndexInsertingCodec extends CodecBase {
    public IndexInsertingCodec(byte[] value, int position, int element, int index) {
        super(value);
        insertIndex = position;
        keyValue = element;
        auxValue = index;
    }

    @Override
    public void insertEntries(int headerIndex, int id, int[] keys, int[] values, int[] extraKeys, int[] extraValues) {
        int len = keys.length;
        // A length equal to insertIndex still takes the splice path, so the new entry is appended
        // at the end.
        if (len < insertIndex) {
            super.insertEntries(headerIndex, id, keys, values, extraKeys, extraValues);
            return;
        }
        // Kinds 3 and 4 occupy two slots; the second one is filled with zeros.
        int extraSize = (keyValue == 4 || keyValue == 3) ? 2 : 1;
        int[] newKeys = new int[len + extraSize];
        int[] newValues = new int[len + extraSize];
        int j = 0;
        // Old entries skip over the reserved slots. For example, with len 3, insertIndex 1 and
        // extraSize 1, the old entries land at 0, 2 and 3, and slot 1 stays free for the new pair.
        for (int i = 0; i < len; i++) {
            if (j == insertIndex) j += extraSize;
            newKeys[j] = keys[i];
            newValues[j++] = values[i];
        }
        newKeys[insertIndex] = keyValue;
        newValues[insertIndex] = auxValue;
        if (extraSize > 1) {
            newKeys[insertIndex + 1] = 0;
            newValues[insertIndex + 1] = 0;
        }
        super.insertEntries(headerIndex, id, newKeys, newValues, extraKeys, extraValues);
    }

    private int insertIndex;
    private int keyValue;
    private int auxValue;
}
