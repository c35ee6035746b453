/*
 * Holds a party's id, name, leader and a flag returned by isDefaultRoot; its three lists start
 * empty and are handed out live, so callers fill and change them directly.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** A party: its leader, its members and the friends invited to it. */
public class NodeGraph {
    private final long id;
    private final String name;
    private final PingTarget root;
    private final boolean ledBySelf;
    private final List<PingTarget> nodes = new ArrayList<>();
    private final List<PingTarget> children = new ArrayList<>();
    private final List<ToolbarPanel> messages = new ArrayList<>();

    public NodeGraph(long id, String name, PingTarget root, boolean ledBySelf) {
        this.id = id;
        this.name = name;
        this.root = root;
        this.ledBySelf = ledBySelf;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PingTarget getRoot() {
        return root;
    }

    public boolean isDefaultRoot() {
        return ledBySelf;
    }

    /**
     * The live list, not a copy; changes made through it change the party.
     */
    public List<PingTarget> getNodes() {
        return nodes;
    }

    public List<PingTarget> getChildren() {
        return children;
    }

    /** The rows of the party's chat so far, oldest first. */
    public List<ToolbarPanel> getListeners() {
        return messages;
    }
}
