/*
 * Maps one internal class name to another name.
 */
package app.linkage;

public interface NameMapper2 {

    String mapName(String internalName);
}
