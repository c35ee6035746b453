/*
 * Pairs a key with a softly held value, registered on the given queue so a cleared entry still
 * reports its key.
 */
package app.linkage;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class SoftEntry<K, V> extends SoftReference<V> {
    public K key;

    private SoftEntry(K key, V value, ReferenceQueue<V> queue) {
        super(value, queue);
        this.key = key;
    }

    private static <K, V> SoftEntry<K, V> newEntry(K key, V value, ReferenceQueue<V> queue) {
        // A null value produces no entry, so null comes back instead.
        return value == null ? null : new SoftEntry<>(key, value, queue);
    }

    static SoftEntry create(Object key, Object value, ReferenceQueue queue) {
        return newEntry(key, value, queue);
    }
}
