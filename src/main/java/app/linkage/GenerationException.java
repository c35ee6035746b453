package app.linkage;

public class GenerationException extends Exception {
    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(Throwable cause) {
        super(cause);
    }
}
