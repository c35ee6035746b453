/*
 * Appends JVM method_info structures to one growing byte buffer, taking constant-pool indexes from
 * the shared ConstantPool. A method is written by startMethod or startMethodByName, then its
 * bytecode through the write calls and visitMemberInsn, then visitMaxs, any visitTryCatch entries
 * and endMethod; the Code attribute's length fields are reserved first and patched later at
 * offsets from codeOffset. Abstract methods get no Code attribute, and visitMaxs and endMethod
 * then do nothing.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

public final class MethodWriter {
   MethodWriter(ConstantPool constantPool) {
      this.constantPool = constantPool;
      this.methodCount = 0;
      this.exceptionsIndex = 0;
      this.codeIndex = 0;
      this.stackMapTableIndex = 0;
   }

   public void startMethodByName(int access, String name, String descriptor, String[] exceptions, BinaryWritable attributes) {
      int nameIndex = this.constantPool.addUtf8(name);
      int descriptorIndex = this.constantPool.addUtf8(descriptor);
      int[] exceptionIndexes = exceptions == null ? null : this.constantPool.addClasses(exceptions);
      this.startMethod(access, nameIndex, descriptorIndex, exceptionIndexes, attributes);
   }

   /**
    * Returns the count of methods started so far.
    */
   int getMaxStack() {
      return this.methodCount;
   }

   public void writeByte(int value) {
      this.buffer.write(value);
   }

   void writeTo(OutputStream out) throws IOException {
      this.buffer.writeTo(out);
   }

   public void visitMaxs(int maxStack, int maxLocals) {
      if (!this.abstractMethod) {
         // Code attribute layout from codeOffset: name index at +0, attribute length at +2, max
         // stack at +6, max locals at +8, code length at +10, bytecode from +14; with codeOffset
         // 100 and buffer length 124 the code length is 10. Must run right after the last bytecode
         // byte.
         this.buffer.putShortAt(this.codeOffset + 6, maxStack);
         this.buffer.putShortAt(this.codeOffset + 8, maxLocals);
         this.buffer.putIntAt(this.codeOffset + 10, this.buffer.length() - this.codeOffset - 14);
         this.handlerCountOffset = this.buffer.length();
         this.handlerCount = 0;
         // Placeholder for the exception-table count, patched by endMethod with handlerCount.
         this.buffer.writeShort(0);
      }

   }

   public void writeInt(int v) {
      this.buffer.writeInt(v);
   }

   private void writeExceptions(int[] exceptIndexes) {
      if (this.exceptionsIndex == 0) {
         this.exceptionsIndex = this.constantPool.addUtf8("Exceptions");
      }

      this.buffer.writeShort(this.exceptionsIndex);
      // Attribute length excludes the 6-byte header: a 2-byte count plus 2 bytes per class, so
      // three exceptions give 8.
      this.buffer.writeInt(exceptIndexes.length * 2 + 2);
      this.buffer.writeShort(exceptIndexes.length);

      for(int index = 0; index < exceptIndexes.length; ++index) {
         this.buffer.writeShort(exceptIndexes[index]);
      }

   }

   protected int exceptionsIndex;
   protected int stackMapTableIndex;

   public void startMethod(int access, int nameIndex, int descriptorIndex, int[] exceptionIndexes, BinaryWritable attributes) {
      ++this.methodCount;
      this.buffer.writeShort(access);
      this.buffer.writeShort(nameIndex);
      this.buffer.writeShort(descriptorIndex);
      // 0x400 marks an abstract method, which gets no Code attribute
      boolean isAbstract = (access & 1024) != 0;
      this.abstractMethod = isAbstract;
      int attributeCount = this.abstractMethod ? 0 : 1;
      if (exceptionIndexes != null) {
         ++attributeCount;
      }

      PacketBuilder.writeBody(this.buffer, attributes, attributeCount);
      if (exceptionIndexes != null) {
         this.writeExceptions(exceptionIndexes);
      }

      if (!this.abstractMethod) {
         // Index 0 is never a valid constant-pool entry, so it marks the name as not yet added; it
         // is added once and reused for later methods.
         if (this.codeIndex == 0) {
            this.codeIndex = this.constantPool.addUtf8("Code");
         }

         this.codeOffset = this.buffer.length();
         this.buffer.writeShort(this.codeIndex);
         // Reserves the 12 bytes for attribute length, max stack, max locals and code length,
         // filled in by visitMaxs and endMethod.
         this.buffer.reserve(12);
      }

      // visitTryCatch entries belong after visitMaxs, which sets this offset; endMethod patches
      // the count there.
      this.handlerCountOffset = -1;
      this.handlerCount = 0;
   }

   public void writeShort(int s) {
      this.buffer.writeShort(s);
   }

   protected int codeIndex;

   public int getCodeLength() {
      return this.buffer.length() - this.codeOffset - 14;
   }

   private int methodCount;
   private int handlerCountOffset;

   public void visitMemberInsn(int opcode, String owner, String name, String desc) {
      int ownerIndex = this.constantPool.addClassRef(owner);
      int nameTypeIndex = this.constantPool.addNameAndTypeRef(name, desc);
      int refIndex = this.constantPool.addMethodRef(ownerIndex, nameTypeIndex);
      // Emits three bytes: the opcode and the 2-byte index of the method reference built from
      // owner, name and desc.
      this.writeByte(opcode);
      this.writeShort(refIndex);
   }

   private boolean abstractMethod;
   private int handlerCount;
   protected ByteBuffer2 buffer = new ByteBuffer2(256);
   protected ConstantPool constantPool;

   public void endMethod(Attribute3 stackMap, BinaryWritable attributes) {
      if (!this.abstractMethod) {
         this.buffer.putShortAt(this.handlerCountOffset, this.handlerCount);
         int attributeCount = stackMap == null ? 0 : 1;
         PacketBuilder.writeBody(this.buffer, attributes, attributeCount);
         if (stackMap != null) {
            if (this.stackMapTableIndex == 0) {
               this.stackMapTableIndex = this.constantPool.addUtf8("StackMapTable");
            }

            this.buffer.writeShort(this.stackMapTableIndex);
            byte[] bytes = stackMap.getBytes();
            this.buffer.writeInt(bytes.length);
            this.buffer.write(bytes);
         }

         // Attribute length covers everything after the 2-byte name index and the 4-byte length
         // field itself, hence the 6.
         this.buffer.putIntAt(this.codeOffset + 2, this.buffer.length() - this.codeOffset - 6);
      }

   }

   public void visitTryCatch(int from, int to, int handler, int type) {
      ++this.handlerCount;
      this.buffer.writeShort(from);
      this.buffer.writeShort(to);
      this.buffer.writeShort(handler);
      this.buffer.writeShort(type);
   }

   private int codeOffset;

   int size() {
      return this.buffer.size();
   }
}
