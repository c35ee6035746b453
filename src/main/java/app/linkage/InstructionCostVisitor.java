/*
 * Estimates the size and cost of a method body while passing each visited instruction on down the
 * visitor chain. Each override adds a per-instruction amount to two running totals, a byte count
 * and a cycle count, and then hands the call to the superclass. The totals only grow, so they
 * cover everything visited by one instance and are read afterwards through getByteCount and
 * getCycleCount.
 */
package app.linkage;

public class InstructionCostVisitor extends Visitor2 implements OpcodeConstants {
   private int cycleCount = 0;
   private int byteCount = 0;

   @Override
   public void visitConstantLoad(Object value) {
      // Long, Double and two-slot dynamic constants count 3 bytes, and any other constant counts
      // 2. The cycle charge is 3 either way.
      if (value instanceof Long || value instanceof Double || value instanceof DynamicConstant && ((DynamicConstant)value).getSize() == 2) {
         this.byteCount += 3;
         this.cycleCount += 3;
      } else {
         this.byteCount += 2;
         this.cycleCount += 3;
      }

      super.visitConstantLoad(value);
   }

   protected InstructionCostVisitor(int api, Visitor2 next) {
      super(api, next);
   }

   @Override
   public void visitIntOperand(int opcode, int operand) {
      // Opcode 17 counts 3 bytes and cycles, and every other int-operand instruction counts 2.
      if (opcode == 17) {
         this.byteCount += 3;
         this.cycleCount += 3;
      } else {
         this.byteCount += 2;
         this.cycleCount += 2;
      }

      super.visitIntOperand(opcode, operand);
   }

   @Override
   public void visitTableSwitch(int min, int max, NodeData defaultTarget, NodeData... targets) {
      // Cost grows with the number of targets. For example, 3 targets give 13 + 12 = 25 bytes and
      // 16 + 12 = 28 cycles.
      this.byteCount += 13 + targets.length * 4;
      this.cycleCount += 16 + targets.length * 4;
      super.visitTableSwitch(min, max, defaultTarget, targets);
   }

   @Override
   public void visitInvokeDynamic(String name, String descriptor, Handle bootstrap, Object... bootstrapArgs) {
      this.byteCount += 5;
      this.cycleCount += 5;
      super.visitInvokeDynamic(name, descriptor, bootstrap, bootstrapArgs);
   }

   @Override
   public void visitMethodCall(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      // Calls are counted only when the api level is at least 327680 or the opcode carries bit
      // 256. Otherwise they pass through uncounted.
      if (this.api >= 327680 || (opcode & 256) != 0) {
         // Clears bit 256 so the comparison with 185 sees the bare opcode.
         int plainOpcode = opcode & -257;
         if (plainOpcode == 185) {
            this.byteCount += 5;
            this.cycleCount += 5;
         } else {
            this.byteCount += 3;
            this.cycleCount += 3;
         }

         super.visitMethodCall(opcode, owner, name, descriptor, isInterface);
      } else {
         super.visitMethodCall(opcode, owner, name, descriptor, isInterface);
      }
   }

   @Override
   public void visitFieldAccess(int opcode, String owner, String name, String descriptor) {
      this.byteCount += 3;
      this.cycleCount += 3;
      super.visitFieldAccess(opcode, owner, name, descriptor);
   }

   @Override
   public void visitTypeOp(int opcode, String type) {
      this.byteCount += 3;
      this.cycleCount += 3;
      super.visitTypeOp(opcode, type);
   }

   @Override
   public void visitPlainInsn(int opcode) {
      ++this.byteCount;
      ++this.cycleCount;
      super.visitPlainInsn(opcode);
   }

   public int getByteCount() {
      return this.byteCount;
   }

   @Override
   public void visitLookupSwitch(NodeData defaultTarget, int[] keys, NodeData[] targets) {
      // For example, 2 keys give 9 + 16 = 25 bytes and 12 + 16 = 28 cycles.
      this.byteCount += 9 + keys.length * 8;
      this.cycleCount += 12 + keys.length * 8;
      super.visitLookupSwitch(defaultTarget, keys, targets);
   }

   @Override
   public void visitIncrement(int varIndex, int increment) {
      // The short form applies when the index fits in an unsigned byte and the increment fits in a
      // signed byte. For example, index 300 or increment 200 costs 6.
      if (varIndex <= 255 && increment <= 127 && increment >= -128) {
         this.byteCount += 3;
         this.cycleCount += 3;
      } else {
         this.byteCount += 6;
         this.cycleCount += 6;
      }

      super.visitIncrement(varIndex, increment);
   }

   public int getCycleCount() {
      return this.cycleCount;
   }

   @Override
   public void visitMultiArray(String descriptor, int dimensions) {
      this.byteCount += 4;
      this.cycleCount += 4;
      super.visitMultiArray(descriptor, dimensions);
   }

   @Override
   public void visitLocalVariable(int opcode, int varIndex) {
      // Indices 0 to 3 with any opcode other than 169 cost 1. Indices from 256 up cost 4, and the
      // rest cost 2. For example, index 2 costs 1 and index 10 costs 2.
      if (varIndex >= 4 || opcode == 169) {
         if (varIndex >= 256) {
            this.byteCount += 4;
            this.cycleCount += 4;
         } else {
            this.byteCount += 2;
            this.cycleCount += 2;
         }

         super.visitLocalVariable(opcode, varIndex);
      } else {
         ++this.byteCount;
         ++this.cycleCount;
         super.visitLocalVariable(opcode, varIndex);
      }
   }

   public InstructionCostVisitor(Visitor2 next) {
      // Uses api level 589824 when the caller gives none.
      this(589824, next);
   }

   @Override
   public void visitJump(int opcode, NodeData target) {
      this.byteCount += 3;

      // Every jump adds 3 bytes, but opcodes 167 and 168 add 5 cycles while all other jumps add 8.
      if (opcode != 167 && opcode != 168) {
         this.cycleCount += 8;
      } else {
         this.cycleCount += 5;
      }

      super.visitJump(opcode, target);
   }
}
