package app.linkage;

/** Counts what is committed since the last reset, up to a capacity. */
public class Tracker {
    private int capacity = Integer.MAX_VALUE;
    private int count;

    public void init(int capacity, int count) {
        this.capacity = capacity;
        this.count = count;
    }

    public void reset() {
        count = 0;
    }

    public void commit() {
        if (count < capacity) {
            count++;
        }
    }

    public int size() {
        return count;
    }
}
