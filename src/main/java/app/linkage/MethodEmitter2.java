/*
 * Builds a method body that stores a default of the resolved return type in a local, invokes the
 * named target, then reloads that local and returns it. The return type name is the pool string at
 * the index methodDispatcher resolves for this method's index plus one. Compile, reflection and
 * analysis failures while building are rethrown as GenerationException.
 */
package app.linkage;

public class MethodEmitter2 extends Method2 {
	protected MethodEmitter2(int n, CodeReader2 c, Operand t, Attributes2 a) {
		super(n, c, t, a);
	}

	@Override	public Operand[] getParamTypes() {
		return super.getParamTypes();
	}

	@Override
	public String getDescriptor() {
		return super.getDescriptor();
	}

	@Override
	public int getModifiers() {
		return super.getModifiers();
	}

	public Operand resolveReturnType() throws ReflectionException
	{
		ClassPool2 cp = getPool();
		int cpidx = this.index;

		String rt = cp.getString(methodDispatcher.resolveIndex(cpidx+1));

		return bootstrapLinker.getClassPool().resolve(rt);
	}

	@Override
	public void compileBody(String name) throws GenerationException
	{
		bootstrapLinker.prepare();
		getPool();

		int cpidx = this.index;
		int op = methodDispatcher.resolveIndex(cpidx+1);

		Context   context = new Context(bootstrapLinker);
		
		ClassPool cp = bootstrapLinker.getClassPool();

		CodeAttribute    code = methodDispatcher.getCodeAttribute();

		try {
			Operand[] argv = {cp.lookup("java.lang.Object")};
			Operand 		ret  = resolveReturnType();

			int  	   nloc = code.getLocalCount();

			context.setSignature("java.lang.Object", argv, true, nloc, getAccess());
			// Reserves the result slot that is written before the invoke and read back after it.
			int retval = context.addLocal(ret, true);

			context.add((new Instruction(op, ret)));

			prepareReturn(ret, name);

			CodeBuilder ex = context.getBuilder();

			emitArguments(argv, true, nloc, ex);

			// set refs map to locals
			context.mapLocals(code, cpidx);

			// keep a default return value in its local until the call is done
			ex.pushDefault(ret);

			ex.store(retval, ret);

			context.invoke(name);

			// load the return value
			ex.load(retval,ret);

			emitReturn(cpidx, ex, 3);
		}
		catch(CompileException wme) {
			throw new GenerationException(wme);
		}
		catch(ReflectionException e) {
			throw new GenerationException(e);
		}
		catch(AnalysisException ce) {
			// Only a fixed message is kept here, so the analysis failure's cause does not travel
			// with it.
			throw new GenerationException("broken method");
		}
	}

	@Override
	public Code2 getCode() {
		return super.getCode();
	}
}
