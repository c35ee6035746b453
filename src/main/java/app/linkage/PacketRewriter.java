/*
 * Implements Bindings and declares no members of its own.
 */
package app.linkage;

public class PacketRewriter implements Bindings {
}
