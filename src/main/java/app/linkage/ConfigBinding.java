package app.linkage;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** A layout's rule for items of one kind outside the hotbar: what the sorter does with them. */
public class ConfigBinding extends BaseSession {
    private RuleAction mode = RuleAction.MOVE;

    public ConfigBinding() {
    }

    public ConfigBinding(JsonObject json) {
        super(json);
    }

    public RuleAction getMode() {
        return mode;
    }

    public void setMode(RuleAction mode) {
        this.mode = mode;
    }

    /** Whether the stack is one this rule is about. */
    public boolean accepts(ValueHandle value) {
        return getState().matchesInfo(value) && canAccept(value);
    }

    @Nullable
    @Override
    public Project2 getParent() {
        return getToken();
    }
}
