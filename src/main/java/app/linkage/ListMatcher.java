package app.linkage;

import java.util.List;

/** A filter built in code from pages of rules and the item sources it draws on. */
public class ListMatcher extends AbstractMatcher {
    private final List<RuleSet> pages;
    private final List<Account2> sources;

    public ListMatcher(String name, List<RuleSet> pages, List<Account2> sources) {
        super(name);
        this.pages = pages;
        this.sources = sources;
    }

    @Override
    public List<RuleSet> getPages() {
        return pages;
    }
}
