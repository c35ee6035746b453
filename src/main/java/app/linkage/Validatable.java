/*
 * Contract for objects that check their own state through a single validate call.
 */
package app.linkage;

public interface Validatable {
    void validate();
}
