/*
 * Visitor declaring thirteen visit overloads, one for each listed tag class, so the static type of
 * the tag chooses which handler runs.
 */
package app.linkage;

public interface PacketVisitor {
   void visit(DoubleTag tag);
   
   void visit(ShortTag tag);
   
   void visit(ByteArrayTag tag);
   
   void visit(StringTag tag);
   
   void visit(CompoundTag tag);
   
   void visit(LongTag tag);
   
   void visit(ByteTag tag);
   
   void visit(IntArrayTag tag);
   
   void visit(FloatTag tag);
   
   void visit(IntTag tag);
   
   void visit(ListTag tag);
   
   void visit(LongArrayTag tag);
   
   void visit(EndTag tag);
}
