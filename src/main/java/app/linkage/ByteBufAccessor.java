/*
 * Wraps one Netty ByteBuf, forwarding primitive reads and writes straight to it and sending
 * VarInt, string, UUID and enum encoding through static PacketCodec2 helpers on the same buffer.
 * Every call moves the wrapped buffer's own reader or writer index, so the accessor and any other
 * holder of that ByteBuf share one position. A static string array, read and replaced through
 * getStringCache and setStringCache, is shared by all instances.
 */
package app.linkage;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ByteBufAccessor {
   public ByteBufAccessor(ByteBuf buf) {
      this.buf = buf;
   }

   // Number of bytes needed to encode the value as a VarInt (at most 5).
   public static int varIntSize(int input) {
      for(int i = 1; i < 5; ++i) {
         // Each pass tests for any set bit at position i*7 or above; for 300 the mask -1 << 7
         // still hits bit 8, but -1 << 14 clears it, so the result is 2. A negative input keeps
         // its sign bit under every mask and falls through to 5.
         if ((input & -1 << i * 7) == 0) {
            return i;
         }
      }

      return 5;
   }

   public ByteBuf buffer() {
      return this.buf;
   }

   public ByteBuf writeBytes(ByteBuffer src) {
      return this.buf.writeBytes(src);
   }

   public void writeBoolean(boolean value) {
      this.buf.writeBoolean(value);
   }

   public void writeEnum(Enum<?> value) {
      PacketCodec2.writeEnum(this.buf, value);
   }

   public int readInt() {
      return this.buf.readInt();
   }

   public boolean readBoolean() {
      return this.buf.readBoolean();
   }

   public String readString(int maxLength) {
      return PacketCodec2.readString(this.buf, maxLength);
   }

   public void writeDouble(double value) {
      this.buf.writeDouble(value);
   }

   public float readFloat() {
      return this.buf.readFloat();
   }

   public void writeInt(int value) {
      this.buf.writeInt(value);
   }

   public void writeVarInt(int value) {
      PacketCodec2.writeVarInt(this.buf, value);
   }

   public ByteBuf ensureWritable(int minWritableBytes) {
      return this.buf.ensureWritable(minWritableBytes);
   }

   public short readShort() {
      return this.buf.readShort();
   }

   /**
    * Copies from src's reader index and advances it by length, as Netty's writeBytes does; the
    * overload with srcIndex leaves src's indexes untouched.
    */
   public ByteBuf writeBytes(ByteBuf src, int length) {
      return this.buf.writeBytes(src, length);
   }

   public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) {
      return this.buf.writeBytes(src, srcIndex, length);
   }

   public void writeLong(long value) {
      this.buf.writeLong(value);
   }

   public void writeString(String value) {
      PacketCodec2.writeString(this.buf, value);
   }

   public UUID readUUID() {
      return PacketCodec2.readUUID(this.buf);
   }

   public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
      return this.buf.writeBytes(src, srcIndex, length);
   }

   public void writeFloat(float value) {
      this.buf.writeFloat(value);
   }

   public int readVarInt() {
      return PacketCodec2.readVarInt(this.buf);
   }

   public void writeUUID(UUID uuid) {
      PacketCodec2.writeUUID(this.buf, uuid);
   }

   /**
    * Lowers the buffer's reference count; true means it reached zero and the memory was freed,
    * after which this accessor must not be used.
    */
   public boolean release(int decrement) {
      return this.buf.release(decrement);
   }

   public boolean release() {
      return this.buf.release();
   }

   public double readDouble() {
      return this.buf.readDouble();
   }

   public ByteBuf writeBytes(ByteBuf src) {
      return this.buf.writeBytes(src);
   }

   public ByteBuf writeBytes(byte[] src) {
      return this.buf.writeBytes(src);
   }

   public static String[] getStringCache() {
      return stringCache;
   }

   public <E extends Enum<E>> E readEnum(Class<E> enumClass) {
      return PacketCodec2.readEnum(this.buf, enumClass);
   }

   static {
      if (getStringCache() != null) {
         setStringCache(new String[3]);
      }

   }

   public long readLong() {
      return this.buf.readLong();
   }

   public void writeShort(short value) {
      this.buf.writeShort(value);
   }

   public static void setStringCache(String[] cache) {
      stringCache = cache;
   }

   private final ByteBuf buf;
   private static String[] stringCache;
}
