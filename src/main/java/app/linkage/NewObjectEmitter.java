/*
 * Emits bytecode that constructs owner and stores the new instance in a field. An optional String
 * array of exceptions and optional outer-reference arguments are passed to the constructor.
 * emitNew writes a static field, while emitNewWithArgs uses local 0 both as the field receiver and
 * as the first constructor argument. The pushes must match the descriptor passed to invokespecial,
 * so the exceptions and hasOuterRef checks mirror constructorDescriptor. Each emit method returns
 * an estimate of stack depth.
 */
package app.linkage;

/**
 * Emits the construction of {@link #owner} and stores the new instance in a
 * field.
 */
class NewObjectEmitter extends AbstractEmitter {
	/**
	 * When true, an Object[] built from the args is passed to the constructor.
	 */
	boolean hasOuterRef;
	Operand owner;
	/**
	 * When null, no String[] parameter is pushed or declared.
	 */
	String[] exceptions;

	@Override
	int emitNew(final Operand operand, final String fieldName,
			final CodeBuilder codeBuilder, final Context context)
			throws GenerationException {
		// Counts the new reference and its duplicate.
		int stackSize = 2;

		codeBuilder.newObject(this.owner);
		// Opcode 89 is the JVM dup, which keeps one reference after invokespecial consumes the
		// other.
		codeBuilder.insn(89);

		String ctorType;
		if (exceptions == null) {
			ctorType = "()V";
		} else {
			ctorType = "([Ljava/lang/String;)V";

			// ** 写入异常列表
			stackSize += pushStringArray(codeBuilder);
		}
		codeBuilder.invokeSpecial(this.owner, "<init>", ctorType);

		codeBuilder.putStatic(CodeBuilder.FIELD_OWNER, fieldName, TypeDescriptors.descriptorOf(operand));
		return stackSize;
	}

	protected final int pushStringArray(final CodeBuilder codeBuilder)
			throws GenerationException {
		/*
		 * Render exceptions to a String array.
		 */
		final int n = exceptions.length;
		// Builds the array as length, anewarray, then dup, index, string and aastore (opcode 83)
		// for each element. The constant 4 is the peak extra depth whatever the length, including
		// zero. Callers only reach this when exceptions is non-null.
		codeBuilder.pushInt(n);
		codeBuilder.newArray("java.lang.String");
		for (int j = 0; j < n; j++) {
			codeBuilder.insn(89);
			codeBuilder.pushInt(j);
			codeBuilder.pushString(exceptions[j]);
			codeBuilder.insn(83);
		}
		return 4;
	}

	@Override
	int emitNewWithArgs(final Operand operand, final String fieldName,
			final CodeBuilder codeBuilder, final Operand[] args,
			final Context context) throws GenerationException {
		// Counts the receiver from local 0, the new reference, its dup and the Object argument
		// from local 0.
		int stackSize = 4;

		codeBuilder.loadLocal(0);

		codeBuilder.newObject(this.owner);
		codeBuilder.insn(89);

		codeBuilder.loadLocal(0);

		if (exceptions == null) {
			stackSize += 0;
		} else {
			stackSize += pushStringArray(codeBuilder);
		}

		// ** 写入外部引用
		if (hasOuterRef) {
			stackSize += ArgWriter.writeArgs(codeBuilder, args, 1);
		}

		/*
		 * Render the constructor invocation.
		 */
		codeBuilder.invokeSpecial(this.owner, "<init>", constructorDescriptor());
		/*
		 * Assign constructed object to a storage entity.
		 */
		codeBuilder.putField(CodeBuilder.FIELD_OWNER, fieldName, TypeDescriptors.descriptorOf(operand));
		return stackSize;
	}

	/*
	 * ** 决定构造函数的签名
	 */
	private String constructorDescriptor() {
		// Same case table as InvokeEmitter's method descriptor, but with a void return as
		// constructors need.
		String ctorDescriptor = "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)V";
		if (exceptions == null) {
			if (hasOuterRef) {
				ctorDescriptor = "(Ljava/lang/Object;[Ljava/lang/Object;)V";
			} else {
				ctorDescriptor = "(Ljava/lang/Object;)V";
			}
		} else {
			if (hasOuterRef) {
				ctorDescriptor = "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)V";
			} else {
				ctorDescriptor = "(Ljava/lang/Object;[Ljava/lang/String;)V";
			}
		}
		return ctorDescriptor;
	}
}
