package app.linkage;

public class StorageManager {
}
