/*
 * A class with no members, fields or behaviour of its own.
 */
package app.linkage;

public class Placeholder {}
