package app.linkage;

import java.security.PrivilegedAction;

/** Turns the PNG loader off when the system property named by TextureLoader says "false". */
public class PngLoaderConfigAction implements PrivilegedAction<Object> {
    @Override
    public Object run() {
        if ("false".equalsIgnoreCase(System.getProperty(TextureLoader.LOADER_PACKAGE))) {
            TextureLoader.setEnabled(false);
        }
        return null;
    }
}
