package app.linkage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The pairs entered in the start screen's field, in the order they were entered. */
public class SessionRegistry {
    private final List<SessionConfig> configs = new ArrayList<>();

    public void register(SessionConfig config) {
        configs.add(config);
    }

    public List<SessionConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
