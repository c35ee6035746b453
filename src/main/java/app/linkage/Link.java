package app.linkage;

/** One exception handler that covers a block: the handler's block and the caught class's pool index. */
class Link {
    final Link next;
    final Base target;
    final int index;

    Link(Base target, int index, Link next) {
        this.target = target;
        this.index = index;
        this.next = next;
    }
}
