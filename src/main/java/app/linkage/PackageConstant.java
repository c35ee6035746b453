/*
 * Represents a constant-pool package entry with tag 20 that holds only the index of its UTF-8
 * name. It prints, writes, hashes and compares by that index and can be re-indexed into another
 * pool by name.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class PackageConstant extends PoolEntry
{
  static final int TAG = 20;

  /**
   * Index of the UTF-8 entry holding the package name, stored as an unsigned two-byte value.
   */
  int nameIndex;

  public PackageConstant(int nameIndex, int cpIdx) {
    super(cpIdx);
    this.nameIndex = nameIndex;
  }

  @Override
  public int getTag() {
    return 20;
  }

  @Override
  public void print(PrintWriter par) {
    par.print("Package #");
    par.println(nameIndex);
  }

  @Override
  public void write(DataOutputStream pch) throws IOException {
    // Tag byte first, then the two-byte name index, three bytes in all.
    pch.writeByte(20);
    pch.writeShort(nameIndex);
  }

  @Override
  public int hashCode() {
    // Equality and hash use only nameIndex, so two entries naming the same UTF-8 slot are
    // interchangeable as map keys.
    return nameIndex;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PackageConstant)) {
      return false;
    }

    PackageConstant hm = (PackageConstant)obj;
    return hm.nameIndex == nameIndex;
  }

  public String resolveName(ConstantPool2 cp) {
    return cp.getUtf8(nameIndex);
  }

  @Override
  public int resolveIndex(ConstantPool2 cp, ConstantPool2 otherCp, Map<String, String> nameMap) {
    String name = cp.getUtf8(nameIndex);
    // Finds the name's UTF-8 entry in otherCp by text, then the package entry for it, so the
    // result is an index into otherCp only.
    return otherCp.packageIndex(otherCp.utf8Index(name));
  }

  /**
   * Reads only the two-byte index, so the tag byte must already have been consumed by the caller.
   */
  public PackageConstant(DataInputStream dataInput, int cpIdx) throws IOException {
    super(cpIdx);
    nameIndex = dataInput.readUnsignedShort();
  }
}
