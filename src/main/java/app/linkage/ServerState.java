/*
 * Whether the social server connection is up; requests are sent only while ONLINE.
 */
package app.linkage;

public enum ServerState {
    ONLINE, OFFLINE
}
