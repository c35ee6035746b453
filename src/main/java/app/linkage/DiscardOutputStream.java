/*
 * Output stream that drops every byte written to it; the source event is only stored.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

class DiscardOutputStream extends OutputStream {
   final Event2 source;

   @Override
   public void write(int d) throws IOException {
   }

   private DiscardOutputStream(Event2 source) {
      this.source = source;
   }
}
