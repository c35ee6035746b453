/*
 * Orders modules by name, ignoring case, so "aura" and "Aura" compare equal.
 */
package app.linkage;

import java.util.Comparator;

public class LabelComparator implements Comparator<Module> {

    @Override
    public int compare(Module first, Module second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
