package app.linkage;

import java.io.IOException;

/** A sound that is read when it is first needed rather than when it is made. */
public interface SoundHandle {
    void load() throws IOException;

    String getFileName();
}
