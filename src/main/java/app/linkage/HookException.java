package app.linkage;

public class HookException extends RuntimeException {
    public HookException() {
    }

    public HookException(String message) {
        super(message);
    }

    public HookException(Throwable cause) {
        super(cause);
    }
}
