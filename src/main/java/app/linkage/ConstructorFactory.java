package app.linkage;

public class ConstructorFactory
{
    public static final int KIND_NONE = 0;
    public static final int KIND_FIXED = 1;
    public static final int KIND_VIRTUAL = 2;

    /**
     * Resolves the given source in a new Context and returns it if it is a constructor.
     */
    public static MethodBuilder lookupConstructor(String name, Operand context) throws CheckedFault {
        Context lookupCtx = new Context(context);
        
        try {
            MemberReference result = lookupCtx.lookup(name);
            if (result instanceof MethodBuilder) {
                return (MethodBuilder) result;
            }
        } catch (CompileException e) {
            throw new CheckedFault(e);
        }
        
        throw new CheckedFault("not a constructor");
    }

    /**
     * Creates a constructor in the given context and sets its types and body text.
     */
    public static MethodBuilder create(Operand[] args, Operand[] modifiers, String name, Operand context) throws CheckedFault {
        try {
            MethodBuilder ctor = new MethodBuilder(args, context);
            ctor.setArgumentTypes(modifiers);
            ctor.setName(name);
            return ctor;
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
    }

    /**
     * Creates a constructor for the given context whose code invokes <init> and returns.
     */
    public static MethodBuilder createDefault(Operand context) throws CheckedFault {
        MethodBuilder ctor = new MethodBuilder((Operand[]) null, context);
        ConstantPool2 cp = context.getClassNode().getConstantPool();
        CodeBuilder cb = new CodeBuilder(cp, 1, 1);
        
        // push local 0, invoke <init>, then return
        cb.loadLocal(0);
        try {
            cb.invokeSpecial(context.getInternalName(), "<init>", "");
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
        cb.insn(177); // return opcode
        
        // set the body code
        ctor.getBody().setCode(cb.toBytes());
        
        return ctor;
    }

    /**
     * Creates a constructor through createFull with kind 0.
     */
    public static MethodBuilder createBasic(Operand[] exceptions, Operand[] codePositions, Operand context) throws CheckedFault {
        return createFull(exceptions, codePositions, 0, null, null, context);
    }

    /**
     * Creates a MethodBuilder from an existing one for the given context and map.
     */
    public static MethodBuilder wrap(MethodBuilder ctor, Operand context, ChainedStringMap attachments) throws CheckedFault {
        return new MethodBuilder(ctor, context, attachments);
    }

    /**
     * Creates a constructor through createFull with KIND_VIRTUAL.
     */
    public static MethodBuilder createWithTypes(Operand[] exceptions, Operand[] codePositions, Operand context) throws CheckedFault {
        return createFull(exceptions, codePositions, KIND_VIRTUAL, null, null, context);
    }

    /**
     * Creates a constructor through MethodFactory.
     */
    public static MethodBuilder createFull(Operand[] exceptions, Operand[] codePositions, int type, GeneratedMethod attachments, Descriptor chainedDescriptor, Operand context) throws CheckedFault {
        return MethodFactory.create(exceptions, codePositions, type, attachments, chainedDescriptor, context);
    }
}
