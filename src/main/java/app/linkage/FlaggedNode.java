package app.linkage;

/** An entry of a choice setting that the player picks from a list. */
public class FlaggedNode extends OptionItem {
    public FlaggedNode(String name) {
        super(name);
    }
}
