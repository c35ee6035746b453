/*
 * Results reported for an answer to a party invite, including refusals.
 */
package app.linkage;

public enum InviteResultCode {
    SUCCESSFULLY_ACCEPTED, SUCCESSFULLY_DECLINED, GROUP_FULL, FAILED
}
