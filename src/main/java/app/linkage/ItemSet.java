/*
 * Base for a list of integer items that can be replaced, loaded from JSON, written out as JSON or
 * text, and tested against flags; subclasses supply availability, a description and an update
 * hook. Every member reaches the list through getItems, so a subclass that overrides it redirects
 * all reads and writes. A successful allMatch runs onUpdated and then each listener in the order
 * it was added.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemSet {
    private final List<Integer> items = new IntegerList(this);
    private final List<ItemListener> listeners = new ArrayList<>();
    private static String label;

    static {
        if (ItemSet.getLabel() != null) {
            ItemSet.setLabel("");
        }
    }

    /**
     * Replaces the contents, dropping every entry equal to 27; a null element throws
     * NullPointerException at intValue.
     */
    public void setItems(List<Integer> list) {
        getItems().clear();

        for (Integer integer : list) {
            if (integer.intValue() == 27) {
                continue;
            }

            getItems().add(integer);
        }
    }

    public abstract boolean isAvailable();

    public abstract void onUpdated();

    public List<Integer> getItems() {
        return items;
    }

    public static String getLabel() {
        return label;
    }

    /**
     * A single-entry list matches only by equality; longer lists also accept a negative entry n
     * when setting 100 + n is enabled (for example -3 checks 97), and any other entry whose flag
     * is set.
     */
    public boolean allMatch(int item) {
        if (getItems().isEmpty()) {
            return false;
        }

        if (getItems().size() == 1) {
            if (getItems().contains(item)) {
                notifyListeners();
                return true;
            }

            return false;
        }

        int count = 0;

        for (int i : getItems()) {
            if (i == item) {
                count++;
            } else if (i < 0) {
                if (SettingsFacade.isEnabled(100 + i)) {
                    count++;
                }
            } else if (ReflectionBootstrap.isFlagSet(i)) {
                count++;
            }
        }

        if (count == getItems().size()) {
            notifyListeners();
            return true;
        }

        return false;
    }

    public JsonArray toJson() {
        JsonArray json = new JsonArray();

        for (Integer i : getItems()) {
            json.add(new Gson().toJsonTree(i));
        }

        return json;
    }

    /**
     * True only when the list is non-empty and Presenter reports every entry active.
     */
    public boolean allSet() {
        if (getItems().isEmpty()) {
            return false;
        }

        if (getItems().size() == 1) {
            return Presenter.isActive(getItems().get(0));
        }

        int size = 0;

        for (int item : getItems()) {
            if (Presenter.isActive(item)) {
                size++;
            }
        }

        return size == getItems().size();
    }

    private void notifyListeners() {
        onUpdated();

        for (ItemListener listener : listeners) {
            listener.onMatched();
        }
    }

    /**
     * False for an empty list as well as for one containing a zero.
     */
    public boolean hasNoZeroEntry() {
        boolean noZeroEntry = !getItems().isEmpty();

        for (int item : getItems()) {
            if (item == 0) {
                noZeroEntry = false;
                break;
            }
        }

        return noZeroEntry;
    }

    public static void setLabel(String label) {
        ItemSet.label = label;
    }

    public void addListener(ItemListener listener) {
        listeners.add(listener);
    }

    public abstract String describe();

    public String toText() {
        return StringDecoder.encodeList(getItems());
    }

    public boolean isToggleable() {
        return true;
    }

    /**
     * An empty parse leaves the current items untouched; unlike setItems, entries equal to 27 are
     * kept.
     */
    public void loadFrom(JsonArray src, boolean allow) {
        List<Integer> result = JsonFields.getIntegers(src, allow);

        if (!result.isEmpty()) {
            getItems().clear();

            for (int i : result) {
                getItems().add(i);
            }
        }
    }
}
