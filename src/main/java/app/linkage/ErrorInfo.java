package app.linkage;

/** Where in the source text a compile error was found. */
public class ErrorInfo {
}
