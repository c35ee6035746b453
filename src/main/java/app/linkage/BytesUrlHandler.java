package app.linkage;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Serves one fixed byte array for every URL opened through it. */
class BytesUrlHandler extends URLStreamHandler {
    final byte[] bytes;

    BytesUrlHandler(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new BytesUrlConnection(this, url);
    }
}
