/*
 * Serves an in-memory byte array through the URL connection interface: the reported length and the
 * input stream both read the bytes field of the handler given at construction. Connecting does
 * nothing, so the stream can be opened without calling connect first.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytesUrlConnection extends URLConnection {
  final BytesUrlHandler source;

  protected BytesUrlConnection(BytesUrlHandler handler, URL url) {
    super(url);
    this.source = handler;
  }

  @Override
  public int getContentLength() {
    return this.source.bytes.length;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(this.source.bytes);
  }

  @Override
  public void connect() throws IOException {
  }
}
