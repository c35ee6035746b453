/*
 * The kinds of Message2. Each kind picks the bubble's accent colour.
 */
package app.linkage;

public enum MessageType {
    SUCCESS, WARNING, ERROR, FRIENDINVITESENT
}
