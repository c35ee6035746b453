/*
 * Five outcomes: one success and four kinds of refusal.
 */
package app.linkage;

public enum AuthResult {
    SUCCESSFUL, COOLDOWN, USERNAME_VALIDATION_FAILED, USERNAME_TAKEN, BANNED
}
