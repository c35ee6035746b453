package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * One tag over items lying in the world: the items it stands for (the first one carries it) and a
 * line for each of their stacks, read again on each update. Items that are no longer loaded leave
 * the tag; a tag without items has expired.
 */
public class NameTag {
    private final NameTagRenderer owner;
    private final List<Object> members = new ArrayList<>();
    private final List<ValueHandle> lines = new ArrayList<>();

    public NameTag(NameTagRenderer owner, ColorView item) {
        this.owner = owner;
        add(item);
    }

    static List<ValueHandle> linesOf(NameTag tag) {
        return tag.lines;
    }

    static List<Object> membersOf(NameTag tag) {
        return tag.members;
    }

    public void add(ColorView item) {
        if (!members.contains(item.getHandle())) {
            members.add(item.getHandle());
        }
    }

    /** Builds the lines again from the stacks of the items. */
    public void refresh() {
        lines.clear();
        for (Object member : members) {
            lines.add(new ColorView(member).getColor());
        }
    }

    /** Drops the items that are not among the loaded entities and reads the stacks of the others. */
    public void update(List<Object> loaded) {
        members.retainAll(loaded);
        if (!members.isEmpty()) {
            refresh();
        }
    }

    public boolean isExpired() {
        return members.isEmpty();
    }

    public boolean isTracking(Object entity) {
        return members.contains(entity);
    }

    /** The item the tag is drawn over, or null. */
    public Object getEntity() {
        return members.isEmpty() ? null : members.get(0);
    }

    public List<ValueHandle> getLines() {
        return lines;
    }

    public void dispose() {
        members.clear();
        lines.clear();
    }
}
