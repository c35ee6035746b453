package app.linkage;

/** The name table of the game's later versions; its entries are hidden, so it registers none. */
public class LinkedStrings extends CallSiteBase {
}
