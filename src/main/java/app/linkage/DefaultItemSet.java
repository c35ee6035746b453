/*
 * Keeps the item list in the config's menuIcon task rather than the inherited list; getItems
 * returns an immutable copy, so inherited checks read the config's contents.
 */
package app.linkage;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class DefaultItemSet extends ReflectionBridge4 {
    public DefaultItemSet(GameHost f) {
        super(f);
    }

    @Override
    public boolean isToggleable() {
        return false;
    }

    @Override
    public void setItems(List<Integer> list) {
        ConfigStore task = AppController.current.getConfig();
        ((IntegerListTask) task.menuIcon.getValue()).setItems(list);

        // An empty list or one holding a zero is replaced by a single fallback entry, which passes
        // this check when it reads back unchanged.
        if (!hasNoZeroEntry()) {
            setItems(Collections.singletonList(Integer.valueOf(161)));
        }
    }

    @Override
    public List<Integer> getItems() {
        ConfigStore task = AppController.current.getConfig();
        ImmutableList<Integer> result = ImmutableList.copyOf(((IntegerListTask) task.menuIcon.getValue()).getItems());
        return result;
    }
}
