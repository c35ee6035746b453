/*
 * Declares a class with no members of its own that implements Bindings.
 */
package app.linkage;

public class FriendRequestHolder implements Bindings {
}
