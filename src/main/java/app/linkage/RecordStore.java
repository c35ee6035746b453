package app.linkage;

/** Keeps the warnings reported while the add-on runs. */
public class RecordStore {
    public static void logWarning(String message) {
        AppController.log(message);
    }
}
