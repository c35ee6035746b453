/*
 * Rewrites one 3-byte instruction at the current position into code compiled from a source string.
 * The generated code takes one Object argument and produces a boolean. The context records
 * parameters, result slot, proceed call and the referenced type before compiling. A default
 * boolean is stored into the result slot first, then the compiled code runs, and the slot is
 * loaded back in place of the original instruction.
 */
package app.linkage;

public class MethodBodyGenerator extends Method2 {
	protected MethodBodyGenerator(int index, CodeReader r, Operand args, MethodBuilder dispatcher) {
		super(index, r, args, dispatcher);
	}

	@Override
	public Operand[] getOperands() {
		return super.getOperands();
	}

	@Override
	public void replace(final String target) throws CheckedFault {
		BootstrapLinker3.prepare();

		constantPool();
		int pos = this.position;
		// Reads the two-byte operand that follows the opcode and passes it to the proceed call.
		int off = MethodDispatcher.readShort(pos + 1);
		final Context g = new Context(BootstrapLinker3);

		ClassPool pool = BootstrapLinker3.getPool();

		CodeAttribute body = MethodDispatcher.getAttribute();

		try {

			final Operand[] args = { pool.lookup("java.lang.Object") };

			final Operand type = Operand.BOOLEAN;

			final int locals = body.maxLocals();

			g.recordParams("java.lang.Object", args, true, locals, inStaticContext());

			int idx = g.recordResult(type, true);

			g.recordProceed(new ProceedCall(off));

			g.recordType(readTypeRef());

			// Checks the boolean result against the source before any code is emitted.
			checkResult(type, target);

			CodeBuilder cb = g.getBuilder();

			storeArgs(args, true, locals, cb);

			g.recordLocals(body, pos);

			cb.pushDefault(type);
			cb.store(idx, type);

			g.compile(target);

			cb.load(idx, type);

			// Replaces the 3 bytes at pos, the opcode plus its two-byte index, with the built
			// code.
			replaceAt(pos, cb, 3);
		} catch (CompileException k) {

			throw new CheckedFault(k);
		} catch (ReflectionException xl1) {

			throw new CheckedFault(xl1);

		} catch (AnalysisException lx) {
			throw new CheckedFault("broken method");
		}

	}

	@Override
	public String describe() {
		return super.describe();
	}

	@Override
	public int getIndex() {
		return super.getIndex();
	}

	/**
	 * Reads the same two-byte index at position + 1 and resolves the constant-pool string at that
	 * index to a type through the pool.
	 */
	public Operand readTypeRef() throws ReflectionException {
		ConstantPool2 cp = constantPool();
		int key = this.position + 1;
		int index = MethodDispatcher.readShort(key);
		String desc = cp.stringAt(index);
		Operand t = BootstrapLinker3.getPool().resolve(desc);
		return t;
	}

	@Override
	public Code2 getCode() {
		return super.getCode();
	}

}
