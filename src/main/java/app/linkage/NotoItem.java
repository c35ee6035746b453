package app.linkage;

public class NotoItem extends LocaleBundle {
    public NotoItem(String s) {
        super(s);
    }
}
