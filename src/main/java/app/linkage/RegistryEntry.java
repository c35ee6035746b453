package app.linkage;

/** An entry of the game registry that CallSiteLinker keeps. */
public class RegistryEntry {
}
