package app.linkage;

import java.io.InputStream;
import java.net.URL;

/** Finds the class file of a class by its dotted name. */
public interface ResourceLocator {
    URL findResource(String name);

    InputStream openStream(String name) throws ChainedException;
}
