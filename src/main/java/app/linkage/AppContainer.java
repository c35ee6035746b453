package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** The set-up step of the start; it keeps what registered itself during the set-up. */
public class AppContainer {
    public static final List<Object> registrations = new ArrayList<>();
}
