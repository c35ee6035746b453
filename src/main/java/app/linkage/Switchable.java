package app.linkage;

/** Something that can be switched off apart from its model, returning itself for chaining. */
public interface Switchable<T> {
    boolean isEnabled3();

    T setEnabled3(boolean enabled);
}
