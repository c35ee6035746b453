/*
 * Rewrites a range of entries read from the inherited code array. Every entry tagged 8 whose
 * two-byte reference equals targetIndex is dropped, and the rest go to the visit methods after the
 * buffer is resized to the new entry count.
 */
package app.linkage;

class RewritingWriter extends ByteSink {

   int targetIndex;

   /**
    * originalLength counts entries, not bytes: tags 7 and 8 take three bytes and the rest one.
    * Example: entries 8(target), 7, a one-byte entry and 8(other) give matches = 1, a buffer of 3,
    * and a cursor 10 bytes past the start.
    */
   private int rewriteRange(int cursor, final int localDelta, final int originalLength) {
      int matches = 0;
      int readCursor = cursor;

      for (int init = 0; init < originalLength; init++) {
         byte opcode = this.code[readCursor];
         if (opcode == 7) {
            readCursor += 3;
         } else if (opcode == 8) {
            int ref = ByteReader.readUnsignedShort(this.code, readCursor + 1);
            if (ref == this.targetIndex) {
               matches++;
            }
            readCursor += 3;
         } else {
            readCursor++;
         }
      }

      int newLength = originalLength - matches;
      this.buffer.resize(newLength);
      readCursor = cursor;

      // The second pass walks the same range again, this time emitting the entries that are kept.
      for (int i = 0; i < originalLength; i++) {
         byte opcode = this.code[readCursor];
         if (opcode == 7) {
            int ref = ByteReader.readUnsignedShort(this.code, readCursor + 1);
            this.visitTypeRef(readCursor, ref);
            readCursor += 3;
         } else if (opcode == 8) {
            int ref = ByteReader.readUnsignedShort(this.code, readCursor + 1);
            if (ref != this.targetIndex) {
               this.visitStringRef(readCursor, ref);
            }
            readCursor += 3;
         } else {
            this.visitOpcode(readCursor, opcode);
            readCursor++;
         }
      }

      return readCursor;
   }

   RewritingWriter(Context5 context, int targetIndex) {
      super(context);
      this.targetIndex = targetIndex;
   }

   @Override
   public int walkCodeAlt(int cursor, int localDelta, int originalLength) {
      return this.rewriteRange(cursor, localDelta, originalLength);
   }
}
