package app.linkage;

import java.util.Comparator;

/** Orders slots of a nine-wide grid by their distance from a given slot, nearest first. */
public class IndexComparator implements Comparator<Integer> {
    private final int from;

    public IndexComparator(int from) {
        this.from = from;
    }

    @Override
    public int compare(Integer first, Integer second) {
        return Double.compare(distance(first), distance(second));
    }

    private double distance(int slot) {
        double column = slot % 9 - from % 9;
        double row = slot / 9 - from / 9;
        return Math.sqrt(column * column + row * row);
    }
}
