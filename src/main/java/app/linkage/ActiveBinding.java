package app.linkage;

/** What a {@link ConfigNode} binds to while it applies, made by {@link ConfigNode#createStore()}. */
public abstract class ActiveBinding {
}
