/*
 * Saves a raw HashMap under a field name and loads one by name.
 */
package app.linkage;

import java.io.IOException;
import java.util.HashMap;

public interface KeyValueStore {

    void save(HashMap stats, String field) throws IOException;

    HashMap load(String field) throws IOException;
}
