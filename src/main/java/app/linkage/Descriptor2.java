package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** An on-screen element that can be switched on like a module; {@code type} is the element it shows. */
public class Descriptor2 extends GameHost {
    private final Defaults group;
    private final Class<?> type;
    private final List<String> aliases = new ArrayList<>();
    private String label;

    public Descriptor2(String name, Defaults group, String description, Class<?> type) {
        super(name, -1, null, description);
        this.group = group;
        this.type = type;
    }

    public Descriptor2(String name, Defaults group, String description) {
        this(name, group, description, null);
    }

    public Defaults getGroup() {
        return group;
    }

    public Class<?> getType() {
        return type;
    }

    public void addAlias(String alias) {
        aliases.add(alias);
    }

    public List<String> getAliases() {
        return aliases;
    }

    public boolean isActive() {
        return isEnabled();
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }

    /** The text shown for the element in place of its name. */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label != null ? label : super.getLabel();
    }
}
