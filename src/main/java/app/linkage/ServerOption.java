package app.linkage;

/**
 * Where the social server is, as "host:port". It is read from the system property
 * {@code social.server}, so a run can point it at any machine.
 */
public class ServerOption {
    private final String address = System.getProperty("social.server", "");

    public String address() {
        return address;
    }
}
