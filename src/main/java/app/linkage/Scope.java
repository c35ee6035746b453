package app.linkage;

/** A stored data set on the profile server: where it lies and what type it is read into. */
public interface Scope {
    Endpoint getEndpoint();

    <T> Class<T> getResponseType();
}
