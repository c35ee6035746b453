package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A list of saved filters. */
public class KeyList {
    private final List<Project2> items = new ArrayList<>();

    public List<Project2> getItems() {
        return items;
    }

    /** Puts the filter where {@code previous} stood, or at the end. */
    public void add(@Nullable Project2 previous, Project2 item) {
        int index = previous == null ? -1 : items.indexOf(previous);
        if (index >= 0) {
            items.set(index, item);
        } else {
            items.add(item);
        }
    }
}
