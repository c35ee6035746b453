package app.linkage;

/** The head of a party's panel: a label with the party's name. */
public class Bounds2 extends ShadowPainter {
    private final TextLabel2 label;

    public Bounds2(NodeGraph party) {
        super(99.0, 12.0);
        this.label = new TextLabel2(party.getName(), 0.8);
        setChildren(label);
    }

    public TextLabel2 getLabel() {
        return label;
    }
}
