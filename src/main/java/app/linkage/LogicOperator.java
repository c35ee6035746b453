/*
 * Two logical operators, AND and OR.
 */
package app.linkage;

public enum LogicOperator {
    AND,
    OR;

    /**
     * The display name is the constant's own name, such as "AND".
     */
    public String getDisplayName() {
        return name();
    }
}
