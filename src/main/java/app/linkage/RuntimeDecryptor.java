/*
 * Adds nothing to SiteBase; all of its behaviour is inherited.
 */
package app.linkage;

public class RuntimeDecryptor extends SiteBase {
}
