package app.linkage;

/** A panel bound to a module that stays where the module puts it, so it is never clamped back onto the screen. */
public interface ModuleBinder {
}
