/*
 * Walks type-annotation target structures in a class-file byte array. readTargetInfo decodes the
 * fields for one target_type tag, hands them to the matching visit hook and returns the offset
 * just past them. readCountedPairs reads a length byte, then that many two-byte entries, each byte
 * read unsigned. Every hook is a no-op here, so a subclass overrides the ones it needs.
 */
package app.linkage;

class BytecodeReader {
  byte[] bytes;
  BytecodeReader(final byte[] b) {
    this.bytes = b;
  }

  final int readCountedPairs(int pc) throws Exception {
    int n = bytes[pc++] & 0xff;
    return readPairs(pc, n);
  }

  /**
   * Bytes read after the tag: one byte for 0x00/0x01 and 0x16, and one u2 for 0x10, 0x17, 0x42 and
   * 0x43–0x46. 0x11/0x12 read two bytes and 0x13–0x15 read none. 0x47–0x4B read a u2 then a byte,
   * and 0x40/0x41 read a u2 count of six-byte entries. Any other tag throws.
   */
  final int readTargetInfo(int pc, final int tag) throws Exception {
    switch (tag) {
      case 0x00:
      case 0x01:
        visitByteTarget(pc, tag, bytes[pc] & 0xff);
        return pc+1;
      case 0x10:
        visitShortTarget(pc, ByteReader.readShort(bytes, pc));
        return pc+2;
      case 0x11:
      case 0x12:
        // Arguments evaluate left to right, so offs is the starting pc, the bytes come from pc and
        // pc+1, and the return is two past the start.
        visitTwoByteTarget(pc, tag, bytes[pc++] & 0xff, bytes[pc] & 0xff);
        return pc+1;
      case 0x13:
      case 0x14:
      case 0x15:
        visitEmptyIndexed(pc, tag);
        return pc;
      case 0x16:
        visitEmpty(pc, bytes[pc] & 0xff);
        return pc+1;
      case 0x17:
        visitIntIndex(pc, ByteReader.readShort(bytes, pc));
        return pc+2;
      case 0x40:
      case 0x41:
        // With count 2 at pc 10, entries start at 12 and 18, and 24 is returned.
        return readRanges(pc+2, tag, ByteReader.readShort(bytes, pc));
      case 0x42:
        visitIntValue(pc, ByteReader.readShort(bytes, pc));
        return pc+2;
      case 0x43:
      case 0x44:
      case 0x45:
      case 0x46:
        visitRangeTarget(pc, tag, ByteReader.readShort(bytes, pc));
        return pc+2;
      case 0x47:
      case 0x48:
      case 0x49:
      case 0x4A:
      case 0x4B:
        visitByteAndShort(pc, tag, ByteReader.readShort(bytes, pc), bytes[pc+2] & 0xff);
        return pc+3;
      default:
        throw new RuntimeException("invalid target type: "+tag);
    }
  }

  int readPairs(int pc, int n) throws Exception {
    for (int loop=0;loop<n;loop++) {
      visitPairEntry(pc, bytes[pc] & 0xff, bytes[pc+1] & 0xff);
      pc += 2;
    }
    return pc;
  }

  int readRanges(int pc, final int arg, final int n) throws Exception {
    for (int loop = 0; loop<n; loop++) {
      visitWideTarget(pc, arg, ByteReader.readShort(bytes, pc), ByteReader.readShort(bytes, pc+2), ByteReader.readShort(bytes, pc+4));
      pc += 6;
    }
    return pc;
  }

  void visitRangeTarget(int offs, int tag, int index) throws Exception {}
  void visitShortTarget(int offs, int index) throws Exception {}
  void visitWideTarget(int offs, int tag, int index, int start, int end) throws Exception {}
  void visitIntIndex(int offs, int index) throws Exception {}
  void visitTwoByteTarget(int offs, int tag, int index, int target) throws Exception {}
  void visitByteTarget(int offs, int tag, int index) throws Exception {}
  void visitEmpty(int offs, int tag) throws Exception {}
  void visitEmptyIndexed(int offs, int tag) throws Exception {}
  void visitIntValue(int offs, int val) throws Exception {}
  void visitByteAndShort(int offs, int tag, int val, int slot) throws Exception {}
  void visitPairEntry(int offs, int start, int end) throws Exception {}
}
