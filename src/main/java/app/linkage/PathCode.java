/*
 * Holds a compact path code: a byte array whose byte at offset is the entry count n, followed by n
 * (tag, arg) byte pairs. parse builds it from text such as "[.*12;", toString turns it back into
 * that text, and write copies the raw bytes into a PathBuilder, emitting one zero byte for null.
 */
package app.linkage;

public final class PathCode {

    @Override
    public String toString() {
        try {
            int n = size();
            StringBuilder sb = new StringBuilder(n * 2);
            for (int i = 0; i < n; i++) {
                // Each entry prints as its symbol, and a NUMBER prints its argument followed by
                // ';', so the code parsed from "[12;" prints back as "[12;".
                switch (tagAt(i)) {
                    case BRACKET:
                        sb.append('[');
                        break;
                    case DOT:
                        sb.append('.');
                        break;
                    case STAR:
                        sb.append('*');
                        break;
                    case NUMBER:
                        sb.append(argAt(i)).append(';');
                        break;
                    default:
                        // parse stores only the four tag values declared below, so any other tag
                        // fails this assertion.
                        throw new AssertionError();
                }
            }
            return sb.toString();
        } catch (IllegalArgumentException m) { throw unwrap(m); }
    }

    static void write(PathCode code, PathBuilder builder) {
        try {
            if (code == null) {
                builder.putByte(0);
                return;
            }
        } catch (IllegalArgumentException m) { throw unwrap(m); }
        // Copies the count byte plus two bytes per entry, starting at this code's offset: three
        // entries copy 1 + 3 * 2 = 7 bytes.
        int length = code.data[code.offset];
        length = 1 + length * 2;
        builder.putBytes(code.data, code.offset, length);
    }

    PathCode(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public int size() {
        return data[offset];
    }

    /**
     * Entry i sits just past the count byte, with its tag at offset + 2i + 1 and its arg at offset
     * + 2i + 2.
     */
    public int tagAt(int index) {
        return data[offset + index * 2 + 1];
    }

    public int argAt(int index) {
        return data[offset + index * 2 + 2];
    }

    private final int offset;
    private final byte[] data;
    public static final int BRACKET = 0;
    public static final int DOT = 1;
    public static final int STAR = 2;
    public static final int NUMBER = 3;

    private static IllegalArgumentException unwrap(IllegalArgumentException m) { return m; }

    public static PathCode parse(String code) {
        try {
            // Empty or null text gives null rather than an empty code, and write encodes that as a
            // single zero byte.
            if (code == null || code.length() == 0) {
                return null;
            }
        } catch (IllegalArgumentException m) { throw unwrap(m); }
        int n = code.length();
        PathBuilder builder = new PathBuilder(n);
        // Holds the place of the entry count, which is overwritten once all pairs are known.
        builder.putByte(0);
        int i = 0;
        while (i < n) {
            char c = code.charAt(i++);
            try {
                if (c == '[') {
                    builder.putPair(BRACKET, 0);
                    continue;
                }
            } catch (IllegalArgumentException m) { throw unwrap(m); }
            try {
                if (c == '.') {
                    builder.putPair(DOT, 0);
                    continue;
                }
            } catch (IllegalArgumentException m) { throw unwrap(m); }
            try {
                if (c == '*') {
                    builder.putPair(STAR, 0);
                    continue;
                }
            } catch (IllegalArgumentException m) { throw unwrap(m); }
            try {
                // A run of digits builds up in base 10, so '1' then '2' gives 1 then 12. The run
                // ends at ';' or at the end of the text, so a trailing "12" without ';' is still
                // accepted.
                if (c >= '0' && c <= '9') {
                    int n2 = (int) c - 48;
                    while (i < n) {
                        c = code.charAt(i++);
                        try {
                            if (c >= '0' && c <= '9') {
                                n2 = n2 * 10 + ((int) c) - 48;
                                continue;
                            }
                        } catch (IllegalArgumentException m) { throw unwrap(m); }
                        try {
                            if (c == ';') {
                                break;
                            }
                        } catch (IllegalArgumentException m) { throw unwrap(m); }
                        // Any other character inside a number is rejected.
                        throw new IllegalArgumentException();
                    }
                    builder.putPair(NUMBER, n2);
                    continue;
                }
            } catch (IllegalArgumentException m) { throw unwrap(m); }
            // Characters other than '[', '.', '*' and digits are rejected.
            throw new IllegalArgumentException();
        }
        // The count byte comes first, so integer division by 2 discards it and 1 + 2n bytes gives
        // n; "[.12;" gives 7 bytes and a count of 3.
        builder.data[0] = (byte) (builder.length / 2);
        return new PathCode(builder.data, 0);
    }
}
