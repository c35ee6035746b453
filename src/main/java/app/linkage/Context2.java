package app.linkage;

/** A guided tour as the filters that find its steps' components hold it. */
public interface Context2 {
}
