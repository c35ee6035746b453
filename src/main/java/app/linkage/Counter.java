package app.linkage;

public class Counter {

    final LayoutSpec owner;

    int index;

    int count;

    public int getIndex() {
        return this.index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Counter(LayoutSpec owner, int index, int count) {
        this.owner = owner;
        this.index = index;
        this.count = count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCount() {
        return this.count;
    }
}
