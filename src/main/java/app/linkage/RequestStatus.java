/*
 * The two outcomes of a request: accepted or declined.
 */
package app.linkage;

public enum RequestStatus {
    ACCEPTED, DECLINED
}
