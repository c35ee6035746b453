/*
 * OutputStream that forwards every write, flush and close to a FileOutputStream for the given
 * path. The file is opened lazily, on the first call to any of these methods.
 */
package app.linkage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class FileLogStream extends OutputStream {
   private String path;
   private FileOutputStream stream = null;
   
   @Override
   public void flush() throws IOException {
      this.ensureOpen();
      this.stream.flush();
   }
   
   @Override
   public void write(byte[] bytes) throws IOException {
      this.ensureOpen();
      this.stream.write(bytes);
   }
   
   @Override
   public void write(byte[] bytes, int offset, int length) throws IOException {
      this.ensureOpen();
      this.stream.write(bytes, offset, length);
   }
   
   // the file is only opened on first use
   private void ensureOpen() throws IOException {
      if (this.stream == null) {
         // If opening fails, the constructor's exception propagates and the field stays null, so
         // the next call tries to open the file again.
         this.stream = new FileOutputStream(this.path);
      }
      
   }
   
   @Override
   public void close() throws IOException {
      // Closing opens the file first if nothing was written, so closing an unused stream still
      // creates the file, or truncates an existing one.
      this.ensureOpen();
      this.stream.close();
   }
   
   @Override
   public void write(int value) throws IOException {
      this.ensureOpen();
      this.stream.write(value);
   }
   
   FileLogStream(String path) {
      this.path = path;
   }
   
   private static IOException passThrough(IOException exception) {
      return exception;
   }
}
