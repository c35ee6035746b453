package app.linkage;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** The rule of one hotbar slot of a layout: which items belong in it and which of them comes first. */
public class IndexedRef extends BaseSession {
    private final int index;

    public IndexedRef(int index) {
        this.index = index;
    }

    public IndexedRef(int index, JsonObject json) {
        super(json);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The slot of the player's inventory screen that the rule fills: the hotbar starts at 36. */
    public int getSlot() {
        return 36 + index;
    }

    @Nullable
    @Override
    public Project2 getParent() {
        return getToken();
    }
}
