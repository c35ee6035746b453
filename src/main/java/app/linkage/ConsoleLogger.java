package app.linkage;

/** Writes log lines to the standard error stream. */
public class ConsoleLogger implements Logger2 {
    @Override
    public void log(String message) {
        System.err.println(message);
    }
}
