package app.linkage;

/** Rewrites reads of one field into calls to a static accessor method. */

public class FieldAccessRewriter extends InstructionRewriter
{
    /** The name of the field to rewrite. */
    protected String fieldName;
    
    /** The name of the class that declares the accessor method. */
    protected String ownerClass;
    
    /** The class that declares the field to rewrite. */
    protected Operand fieldOwner;
    
    /** The name of the accessor method that replaces the field read. */
    protected String fieldDesc;
    
    /** True if the field is private, so only references through its own class match. */
    protected boolean isStatic;
    
    /**
     * Construct the rewriter.
     * @param sup The next InstructionRewriter.
     * @param fRef The field reference.
     * @param ownerklass The class name that owns the accessor method.
     * @param fDesc The name of the accessor method.
     */
    public FieldAccessRewriter (InstructionRewriter sup, final KeyedEntry fRef, final String ownerklass, final String fDesc)
    {
	super (sup);
	
	this.fieldOwner = fRef.getDeclaringClass();
	this.fieldName  = fRef.getName();
	this.ownerClass = ownerklass;
	this.fieldDesc  = fDesc;
	// Holds whether the field is private. When set, only references that name the declaring class
	// itself are rewritten, not those through subclasses.
	this.isStatic   = AccessFlags.isPrivate (fRef.getModifiers());
    }

    /**
     * Replaces a getfield or getstatic of the field with an invokestatic of the
     * accessor method if the referenced field name and owner match.
     */
    @Override public int rewriteInstruction(Operand owner, int i, CodeReader k, ConstantPool2 nt)
       throws AnalysisException
    {
	final int op = k.byteAt(i);
	
	      int ref;
	
	// Only getfield (180) and getstatic (178) read a field:
	if (op != 180 && op != 178)
	    return i;
	
	// Constant pool index of the field reference:
	ref      = k.shortAt(i+1);
	
	// Type descriptor of the field, or null if it is not the rewritten field:
	final String ownName = resolveOwnerName (owner.getClassPool(), nt, 
						 fieldOwner, fieldName, isStatic, ref);
	// A null result means the name or owner differs, or the class lookup failed, so the
	// instruction stays unchanged. For an int field, the accessor descriptor is
	// (Ljava/lang/Object;)I.
	if (ownName == null)
	    return i;
	
	// A getstatic has no object on the stack: insert an aconst_null (1)
	// so the accessor still receives its argument.
	if (op == 178)
	{
	    // Opens a one-byte slot before the getstatic for the aconst_null. i is then re-read from
	    // the reader because the field instruction has shifted.
	    k.move (i);
	    k.writeByte (1, k.insertGap (1));
	    i = k.next();
	}
	
	// The accessor takes the object and returns the field's type.
	final String accMethType  = new StringBuilder (16).append ("(Ljava/lang/Object;)").append(ownName).toString();
	
	// Constant pool index of the accessor method reference:
	int stmCTIndex = nt.addMethodref (
	    nt.addClassInfo (ownerClass), fieldDesc, accMethType
	);
	
	// Overwrite the instruction with an invokestatic (184) of the accessor.
	k.writeByte (184, i);
	// Each of getfield, getstatic and invokestatic is an opcode plus a two-byte pool index, so the
	// overwrite keeps the code length.
	k.writeShort (stmCTIndex, i+1);
	return i;
    }
    
    /**
     * Returns the type descriptor of the field reference at index ref if it names
     * the field fname of fowner, or, unless isStatic is set, the same field
     * inherited through a subclass; null otherwise or if the class is not found.
     */
    static String resolveOwnerName (final ClassPool pool, final ConstantPool2 nt, final Operand fowner, final String fname, boolean isStatic, int ref)
    {
	// Check name first:
	if (!nt.getFieldName (ref).equals (fname))
	    return null;
	
	// look up owner:
	Operand own = null;
	
	try
	{
	    own = pool.get (nt.getFieldClassName (ref));
	    // Owners are compared by identity, so both must be the same instance from the pool.
	    if (own != fowner)
	    {
		// A non-private field read through a subclass still matches if it resolves to fowner's own
		// declaration.
		if (isStatic || !isDeclaredIn (own, fowner, fname))
		{
		    // Not the correct class:
		    return null;
		}
	    }
	    
	    return nt.getFieldType (ref);
	}
	catch (ReflectionException cnf)
	{
	}
	
	// A ReflectionException from the lookup counts as no match.
	return null;
    }
    
    /**
     * Check whether query is a subclass of fowner and its field fname is declared in fowner.
     */
    static boolean isDeclaredIn (final Operand query, final Operand fowner, String fname)
    {
	if (!query.isSubclassOf (fowner))
	    return false;
	
	try
	{
	    // This may find a field of the same name declared in query, which hides fowner's field and
	    // fails the check below.
	    final KeyedEntry f = query.getField (fname);
	    return f.getDeclaringClass() == fowner;
	}
	catch (ReflectionException e) {}
	
	return false;
    }
} // end of FieldAccessRewriter
