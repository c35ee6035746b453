package app.linkage;

import java.util.List;

/** A named item filter made of pages of rules: an item passes when every rule of one of the pages takes it. */
public abstract class AbstractMatcher {
    protected String name;

    protected AbstractMatcher(String name) {
        this.name = name;
    }

    public String toDisplayString() {
        return name;
    }

    public abstract List<RuleSet> getPages();

    public boolean accepts(ValueHandle value) {
        for (RuleSet page : getPages()) {
            boolean all = true;
            for (ObjectValue<?> rule : page.getRules()) {
                if (!rule.accepts(value)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
