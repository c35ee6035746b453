/*
 * Adds nothing to SiteBase; all its behaviour comes from that class.
 */
package app.linkage;

public class PlainDecryptor extends SiteBase {
}
