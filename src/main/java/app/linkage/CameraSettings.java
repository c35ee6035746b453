package app.linkage;

public class CameraSettings implements Bindings {
    public static final CameraSettings INSTANCE = new CameraSettings();
}
