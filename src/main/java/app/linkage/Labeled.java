package app.linkage;

/** Something shown to the user under a label; implementors give the label under one of its two names. */
public interface Labeled {
    default String getLabel() {
        return getName19();
    }

    default String getName19() {
        return getLabel();
    }
}
