package app.linkage;

public class Converter2 implements Bindings {
    public static final Converter2 INSTANCE = new Converter2();

    public boolean isSupported() {
        return false;
    }
}
