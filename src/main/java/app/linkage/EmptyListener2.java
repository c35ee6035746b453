package app.linkage;

/** The scrolling list of a map setting's entries in its editor. */
class EmptyListener2 extends DragNode {
    final OptionsPanel3 owner;

    EmptyListener2(OptionsPanel3 owner) {
        this.owner = owner;
    }

    @Override
    public String getTitle() {
        return OptionsPanel3.getHost(owner).getTitle();
    }
}
