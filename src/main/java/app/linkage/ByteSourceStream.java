package app.linkage;

import java.io.IOException;
import java.io.InputStream;

public class ByteSourceStream extends InputStream implements ByteSource {

    @Override
    public int read() throws IOException {
        return 0;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public boolean isClosed() {
        return false;
    }
}
