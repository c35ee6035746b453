/*
 * An outcome with exactly two values, SUCCESS and FAILURE, and no data.
 */
package app.linkage;

public enum OutcomeCode {
    SUCCESS, FAILURE
}
