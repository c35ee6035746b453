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
        ConfigTask task = AppController.current.getConfig();
        ((ConfiguredItemSet) task.itemsSetting.getValue()).setItems(list);

        if (!hasNoZeroEntry()) {
            setItems(Collections.singletonList(Integer.valueOf(161)));
        }
    }

    @Override
    public List<Integer> getItems() {
        ConfigTask task = AppController.current.getConfig();
        ImmutableList<Integer> result = ImmutableList.copyOf(((ConfiguredItemSet) task.itemsSetting.getValue()).getItems());
        return result;
    }
}
