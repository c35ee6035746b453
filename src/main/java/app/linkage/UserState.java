/*
 * Two states; ONLINE has ordinal 0 and OFFLINE has ordinal 1.
 */
package app.linkage;

public enum UserState {
    ONLINE, OFFLINE
}
