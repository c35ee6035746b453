/*
 * Outcomes of sending a party invite: success or one of several refusals.
 */
package app.linkage;

public enum InviteResult {
    SUCCESS, TOO_MANY_INVITES, NOT_ONLINE, ALREADY_INVITED, FAILED
}
