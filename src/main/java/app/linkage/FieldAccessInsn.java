/*
 * Models a JVM field-access instruction and classifies its opcode as a get or a put, and as static
 * or instance access. The owner-name, field-name and descriptor getters decode the constant-pool
 * index found right after the opcode and read that pool entry. generate rebuilds the instruction
 * as code in four steps: it declares the owner in a Context, allocates a result slot, adds a
 * get-side or put-side instruction, and then writes loads, casts and the closing bytes through the
 * CodeWriter the context returns.
 */
package app.linkage;

public class FieldAccessInsn extends Method2 {
   // JVM field opcode: 178 getstatic, 179 putstatic, 180 getfield, 181 putfield
   int opcode;

   /**
    * The first opcode goes to Method2; opcode2 is kept here, and it is the value isGet, isPut and
    * isStaticAccess test.
    */
   protected FieldAccessInsn(int opcode, CodeReader reader, Operand owner, Attributes2 attrs, int opcode2) {
      super(opcode, reader, owner, attrs);
      this.opcode = opcode2;
   }

   public boolean isPut() {
      switch(this.opcode) {
         case 179:
         case 181:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String getName() {
      return super.getName();
   }

   /**
    * True for 178 and 179, the static forms; 180 and 181 give false.
    */
   static boolean isStaticOpcode(int opcode) {
      return opcode == 178 || opcode == 179;
   }

   public boolean isGet() {
      switch(this.opcode) {
         case 178:
         case 180:
            return true;
         default:
            return false;
      }
   }

   @Override
   public AttributeSet getAttributes() {
      return super.getAttributes();
   }

   private Operand findOwnerType() throws ReflectionException {
      return this.reader.getTypes().find(this.getOwnerName());
   }

   @Override
   public void generate(String refHint) throws CheckedFault {
      this.reader.beginMethod();
      ConstantPool2 cp = this.constantPool();
      int base = this.position;
      // The pool index follows the opcode byte, hence base + 1.
      int cpIdx = MethodDispatcher.decodeEntry(base + 1);
      Context ctx = new Context(this.reader);
      CodeAttribute codeAttr = MethodDispatcher.currentCode();

      try {
         Operand ownerType = KindUtil.typeOf(cp.typeAt(cpIdx), this.reader.getTypes());
         boolean isGet = this.isGet();
         Operand fieldType;
         Operand[] ownerRef;
         // A get takes no owner operand and yields the field type; a put yields Operand.EMPTY and
         // takes the owner type as its one operand.
         if (isGet) {
            ownerRef = new Operand[0];
            fieldType = ownerType;
         } else {
            fieldType = Operand.EMPTY;
            ownerRef = new Operand[]{ownerType};
         }

         int ownerLocal = codeAttr.nextLocal();
         String ownerName = cp.classNameAt(cpIdx);
         ctx.declare(ownerName, ownerRef, true, ownerLocal, this.computeFlags());
         // Gets always take the result-slot path; puts take it only when needsCast says the hint
         // requires it.
         boolean absoluteRef = needsCast(fieldType, refHint) || isGet;
         int retSlot = ctx.allocate(fieldType, absoluteRef);
         if (isGet) {
            ctx.add(new FieldPutInsn(fieldType, this.opcode, cpIdx, ownerLocal));
         } else {
            ctx.add(ownerType);
            ctx.add(new FieldLoadInsn(ownerRef[0], this.opcode, cpIdx, ownerLocal));
         }

         CodeWriter w = ctx.finish();
         this.emitAccess(ownerRef, this.isStaticAccess(), ownerLocal, w);
         ctx.commit(codeAttr, base);
         if (absoluteRef) {
            // A put has no value, so the constant 1 is stored into the slot; otherwise the field
            // type is emitted and the slot is loaded.
            if (fieldType == Operand.EMPTY) {
               w.iconst(1);
               w.store(retSlot);
            } else {
               w.emitType(fieldType);
               w.load(retSlot, fieldType);
            }
         }

         ctx.finishWith(refHint);
         if (isGet) {
            w.cast(retSlot, fieldType);
         }

         this.emitEnd(base, w, 3);
      } catch (CompileException e) {
         throw new CheckedFault(e);
      } catch (ReflectionException e) {
         throw new CheckedFault(e);
      } catch (AnalysisException e) {
         // Only this fixed message is kept; the analysis exception itself is not passed on.
         throw new CheckedFault("broken method");
      }
   }

   @Override
   public Operand[] getArgTypes() {
      return super.getArgTypes();
   }

   public boolean isStaticAccess() {
      return isStaticOpcode(this.opcode);
   }

   @Override
   public int getSize() {
      return super.getSize();
   }

   /**
    * Resolves the field on its owner type using the name and descriptor from the pool entry; a
    * failed owner lookup propagates as ReflectionException.
    */
   public KeyedEntry getFieldRef() throws ReflectionException {
      Operand owner = this.findOwnerType();
      int cpIdx = MethodDispatcher.decodeEntry(this.position + 1);
      ConstantPool2 cp = this.constantPool();
      return owner.resolve(cp.nameAt(cpIdx), cp.typeAt(cpIdx));
   }

   public String getFieldName() {
      int cpIdx = MethodDispatcher.decodeEntry(this.position + 1);
      ConstantPool2 cp = this.constantPool();
      return cp.nameAt(cpIdx);
   }

   public String getOwnerName() {
      int cpIdx = MethodDispatcher.decodeEntry(this.position + 1);
      ConstantPool2 cp = this.constantPool();
      return cp.classNameAt(cpIdx);
   }

   public String getDescriptor() {
      int cpIdx = MethodDispatcher.decodeEntry(this.position + 1);
      ConstantPool2 cp = this.constantPool();
      return cp.typeAt(cpIdx);
   }
}
