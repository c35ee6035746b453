/*
 * Keeps a list of profiles with no duplicates, plus the one in use. setCurrent and register add a
 * profile to the list, and the lookups scan the list in insertion order.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The settings profiles and the one in use. */
public class SelectionStore {
    private final List<Host2> hosts = new ArrayList<>();
    private Host2 current;
    private JsonObject data = new JsonObject();

    public Host2 getCurrent() {
        return current;
    }

    public void setCurrent(Host2 host) {
        add(host);
        current = host;
    }

    /** The profile in use, made empty if there is none yet. */
    public Host2 ensureCurrent() {
        // The first call makes a profile with an empty name, and setCurrent also puts it in the
        // list.
        if (current == null) {
            setCurrent(new Host2(""));
        }
        return current;
    }

    public void add(Host2 host) {
        // Null is ignored. Because contains uses equals, an equal profile is never added twice.
        if (host != null && !hosts.contains(host)) {
            hosts.add(host);
        }
    }

    public void register(Host2 host, boolean select) {
        if (select) {
            setCurrent(host);
        } else {
            add(host);
        }
    }

    public Host2 find(String name) {
        for (Host2 host : hosts) {
            // Names match without regard to case. The first match in insertion order wins, and
            // null comes back when nothing matches.
            if (host.getName().equalsIgnoreCase(name)) {
                return host;
            }
        }
        return null;
    }

    public Host2 find(UUID linkId) {
        for (Host2 host : hosts) {
            // Since equals is called on linkId, a null id throws, and a profile with a null link
            // id never matches.
            if (linkId.equals(host.getLinkId())) {
                return host;
            }
        }
        return null;
    }

    public void load(JsonObject data) {
        this.data = data;
    }

    /** Applies the profile in use to the modules again. */
    public void refresh() {
        if (current != null) {
            current.pushSettings();
        }
    }
}
