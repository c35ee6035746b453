package app.linkage;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The friends that are online now, and how players who are friends are marked. */
public class FeedManager {
    public final BooleanSetting enabledFlag = new BooleanSetting(this, "enabled", true);
    public final HsbColorSetting color = new HsbColorSetting(this, "color", new java.awt.Color(0x55FF55));
    private final List<ValueAdapter> online = new CopyOnWriteArrayList<>();
    private JsonArray entries = new JsonArray();

    public void load(JsonArray entries) {
        this.entries = entries;
    }

    public void add(ValueAdapter friend) {
        online.add(friend);
    }

    public void remove(ValueAdapter friend) {
        online.remove(friend);
    }

    /** Whether a friend with that id or name is online. */
    public boolean contains(Object id) {
        String key = String.valueOf(id);
        for (ValueAdapter friend : online) {
            PingTarget target = friend.getTarget();
            if (String.valueOf(target.getUuid()).equalsIgnoreCase(key) || key.equalsIgnoreCase(target.getNickname())) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnabledFor(Object id) {
        return enabledFlag.getCurrent() && contains(id);
    }

    public void refresh() {
    }
}
