package app.linkage;

/** A filter saved on its own in one of the shared lists, which rules refer to by its id. */
public class AnonymousAuth extends Project2 {
    public AnonymousAuth(Project2 source) {
        super(null, source.toDisplayString());
        for (RuleSet page : source.getPages()) {
            addPage(page.clone());
        }
    }
}
