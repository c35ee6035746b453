package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** The settings of what the add-on shows of the running session, and a key bind shown with them. */
public class SessionManager {
    private final DataNodeHolder dataNodes = new DataNodeHolder();
    private final List<FlaggedNode> entries = new ArrayList<>();
    private final BooleanSetting timer = new BooleanSetting(this, "timer", true);
    private final BooleanSetting status = new BooleanSetting(this, "status", true);
    private final BooleanSetting info = new BooleanSetting(this, "info", true);
    private final IntegerListTask actionIcon = new IntegerListTask(new ArrayList<>(), false);

    public DataNodeHolder getDataNodes() {
        return dataNodes;
    }

    public List<FlaggedNode> getEntries() {
        return entries;
    }

    public BooleanSetting getTimer() {
        return timer;
    }

    public BooleanSetting getStatus() {
        return status;
    }

    public BooleanSetting getInfo() {
        return info;
    }

    /** The key bind shown on the screen's button. */
    public ItemSet getActionIcon() {
        return actionIcon;
    }
}
