package app.linkage;

public class ScreenListener implements Bindings {
}
