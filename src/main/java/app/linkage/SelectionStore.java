package app.linkage;

public class SelectionStore {
}
