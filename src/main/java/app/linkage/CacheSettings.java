package app.linkage;

/** The add-on's cache option as the profile server keeps it, with whether this is the first run. */
public class CacheSettings implements Configurable {
    private Boolean cache;
    private Boolean firstRun;

    public void applyDefaults() {
        cache = false;
        firstRun = true;
    }

    public Boolean getCache() {
        return cache != null && cache;
    }

    public void setCache(Boolean cache) {
        this.cache = cache;
    }

    public Boolean getFirstRun() {
        return firstRun == null || firstRun;
    }

    public void setFirstRun(Boolean firstRun) {
        this.firstRun = firstRun;
    }
}
