package app.linkage;

/** What the inventory sorter does with the items a layout rule takes. */
public enum RuleAction {
    MOVE,
    REMOVE,
    CONDENSE
}
