package app.linkage;

import java.util.Comparator;
import java.util.List;

/** A provider that picks the items of a list of game classes, or all others, as its mode says. */
public class BuildResult extends Account2 {
    public BuildResult(String name, String title, String description, BuildFlag type,
                       List<Class<?>> classes, Converter mode, Comparator<ScoreAccessor> order) {
        super(name, title, description, type,
                item -> mode.passes(classes.stream().anyMatch(item.getType()::isOf)), order);
    }

    public static ClassFilterBuilder of(BaseBuilder<?> builder) {
        return new ClassFilterBuilder(builder);
    }
}
