package app.linkage;

import java.util.Locale;

/** The data sets that the add-on keeps on the maker's profile server. */
public enum Endpoint implements Scope {
    ONLINE(SettingsData.class),
    GLOBAL(CacheSettings.class);

    private final Class<?> responseType;

    Endpoint(Class<?> responseType) {
        this.responseType = responseType;
    }

    @Override
    public Endpoint getEndpoint() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> getResponseType() {
        return (Class<T>) responseType;
    }

    public String getPath() {
        return name().toLowerCase(Locale.ROOT);
    }
}
