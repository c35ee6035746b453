package app.linkage;

/** Writes a level as a Roman numeral, as the name tags show the level of an effect. */
public final class Numerals {
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private Numerals() {
    }

    /** The numeral for a level from 1 up; other levels are written as digits. */
    public static String of(int level) {
        if (level <= 0) {
            return String.valueOf(level);
        }
        StringBuilder text = new StringBuilder();
        int rest = level;
        for (int i = 0; i < VALUES.length; i++) {
            while (rest >= VALUES[i]) {
                text.append(SYMBOLS[i]);
                rest -= VALUES[i];
            }
        }
        return text.toString();
    }
}
