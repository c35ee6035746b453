/*
 * Orders keys by name and then by tag. Rank plays no part in ordering, equality or hashing, so
 * keys that differ only in rank count as equal.
 */
package app.linkage;

final class VersionKey implements Comparable<VersionKey> {
    final String name;
    final int rank;
    final String tag;

    VersionKey(String name, int rank, String tag) {
        this.name = name;
        this.rank = rank;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionKey && compareTo((VersionKey) o) == 0;
    }

    @Override
    public int compareTo(VersionKey other) {
        // Name and tag must be non-null, since String.compareTo throws on null.
        int compareTo = name.compareTo(other.name);
        if (compareTo == 0) {
            compareTo = tag.compareTo(other.tag);
        }
        return compareTo;
    }

    @Override
    public int hashCode() {
        // Uses only name and tag, the same fields as compareTo, so keys that are equal always get
        // the same hash.
        return name.hashCode() ^ tag.hashCode();
    }
}
