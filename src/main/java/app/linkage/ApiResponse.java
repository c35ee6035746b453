package app.linkage;

/** A JSON answer that {@link JsonHttpClient} reads into its fields. */
public interface ApiResponse {
}
