package app.linkage;

/** A JSON request body that {@link JsonHttpClient} posts. */
public interface ConfigSource {
}
