package app.linkage;

/** Run when the box's content gets a new child: the box is placed and labelled again. */
class ClickListener3 implements Runnable {
    final ShadowBox owner;

    ClickListener3(ShadowBox owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reset();
    }
}
