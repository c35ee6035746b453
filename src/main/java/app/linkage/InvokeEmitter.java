/*
 * Emits bytecode that gets an instance by calling a static method on the owner instead of a
 * constructor, then stores the result in a field. It reuses the owner, exceptions and hasOuterRef
 * settings from NewObjectEmitter. The no-argument path writes a static field, while the argument
 * path loads local 0 and writes an instance field.
 */
package app.linkage;

/**
 * Emits a call to the static method {@link #methodName} of the owner and
 * stores the result in a field.
 */
class InvokeEmitter extends NewObjectEmitter {
	String methodName;

	@Override
	int emitNew(final Operand operand, final String fieldName, final CodeBuilder codeBuilder, final Context context) throws GenerationException {
		// Starts at 1 for the returned value; pushStringArray adds its own depth.
		int stackSize = 1;

		String params;
		if (this.exceptions == null) {
			params = "()";
		} else {
			// Takes the String array that pushStringArray leaves on the stack.
			params = "([Ljava/lang/String;)";

			// ** 写入异常列表
			stackSize += this.pushStringArray(codeBuilder);
		}

		String res = TypeDescriptors.descriptorOf(operand);

		/*
		 * Render the method call.
		 */
		codeBuilder.invokeStatic(this.owner, this.methodName, params + res);
		codeBuilder.putStatic(CodeBuilder.FIELD_OWNER, fieldName, res);

		return stackSize;
	}

	/**
	 * Lists exactly what emitNewWithArgs pushes: an Object always, a String[] when exceptions is
	 * set, and an Object[] when hasOuterRef is true; for example, null exceptions with an outer
	 * reference gives "(Ljava/lang/Object;[Ljava/lang/Object;)".
	 */
	private String methodDescriptor() {
		String params = "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)";

		if (this.exceptions == null) {
			if (this.hasOuterRef) {
				params = "(Ljava/lang/Object;[Ljava/lang/Object;)";
			} else {
				params = "(Ljava/lang/Object;)";
			}
		} else {
			if (this.hasOuterRef) {
				params = "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)";
			} else {
				params = "(Ljava/lang/Object;[Ljava/lang/String;)";
			}
		}

		return params;
	}

	@Override
	int emitNewWithArgs(
			final Operand operand, final String fieldName, final CodeBuilder codeBuilder, final Operand[] args, final Context context) throws GenerationException {
		// The 2 counts the two copies of local 0.
		int stackSize = 2;

		// This first copy is the receiver for the final putField; the second copy becomes the
		// Object argument.
		codeBuilder.loadLocal(0);

		codeBuilder.loadLocal(0);

		if (exceptions == null) {
			stackSize += 0;
		} else {
			stackSize += pushStringArray(codeBuilder);
		}

		if (this.hasOuterRef) {
			// Supplies the Object[] parameter that methodDescriptor declares when hasOuterRef is
			// true.
			stackSize += ArgWriter.writeArgs(codeBuilder, args, 1);
		}

		String res = TypeDescriptors.descriptorOf(operand);
		String params = methodDescriptor() + res;

		/*
		 * Render the method call.
		 */
		codeBuilder.invokeStatic(this.owner, this.methodName, params);
		/*
		 * Assign returned object to a storage entity.
		 */
		codeBuilder.putField(CodeBuilder.FIELD_OWNER, fieldName, res);

		return stackSize;
	}
}
