package app.linkage;

import java.util.Map;

/**
 * Factory class for creating {@link GeneratedMethod} instances with various configurations.
 * 
 * <p>This factory provides static methods for creating methods with different
 * access modifiers and signatures. Methods can be created as public
 * or with custom access flags, and support exception declarations and signatures.</p>
 * <p>该类提供多种方式创建 {@link GeneratedMethod}，支持不同访问标志、签名或异常列表。</p>
 * 
 * @see GeneratedMethod
 */
public class MethodFactory {
    /**
     * Wraps an existing method with a new owner.
     * 
     * <p>This method creates a copy of the provided method with a new owner.</p>
     * <p>用于为已有方法分配新的所属类型。</p>
     * 
     * @param methodIn The method to wrap
     * @param ownerNew The new owner for the method
     * @return A new GeneratedMethod with the specified owner
     * @throws CheckedFault If an error occurs during method creation
     */
    public static GeneratedMethod wrapMethod(GeneratedMethod methodIn, Operand ownerNew) throws CheckedFault {
        // copyMethod can throw ChainedException. It is rewrapped here so that callers only ever
        // see CheckedFault.
        try {
            return copyMethod(methodIn, ownerNew);
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
    }
    
    /**
     * Creates a new method based on an existing one with a different name and owner.
     * 
     * <p>This method creates a copy of the provided method with a new name, owner,
     * and class name mapping.</p>
     * <p>方法名及所属类型都可被重定向。</p>
     * 
     * @param methodIn The method to copy
     * @param ownerNew The new owner for the method
     * @param methodNameNew The new name for the method
     * @param nameChainNew A chain of string mappings for name resolution
     * @return A new GeneratedMethod with the specified properties
     * @throws CheckedFault If an error occurs during method creation
     */
    public static GeneratedMethod createNamedMethod(GeneratedMethod methodIn, String methodNameNew, Operand ownerNew, ChainedStringMap nameChainNew) throws CheckedFault {
        // The name is set after construction, so it replaces any name the copy constructor took
        // over from methodIn.
        GeneratedMethod methodNew = new GeneratedMethod(methodIn, ownerNew, nameChainNew);
        methodNew.setName(methodNameNew);
        return methodNew;
    }
    
    /**
     * Clones a {@link GeneratedMethod} with a new owner and name mapping, retaining original name.
     * @param methodIn 原始方法
     * @param ownerNew 新的所属类型
     * @param nameChainNew 新的名称映射
     * @return 新的 {@link GeneratedMethod}
     * @throws CheckedFault Generation failure
     */
    public static GeneratedMethod createOwnedMethod(GeneratedMethod methodIn, Operand ownerNew, ChainedStringMap nameChainNew) throws CheckedFault {
        // Unlike createNamedMethod, this keeps the name of methodIn.
        return new GeneratedMethod(methodIn, ownerNew, nameChainNew);
    }

    /**
     * Creates a new public, parameterless {@link GeneratedMethod} for a specified {@link KeyedEntry}.
     * <p>The code accesses {@code targetKey} through the instance in local 0, or statically
     * when the entry is static, and returns the result.</p>
     * @param newName The method name of the new method
     * @param targetKey The {@link KeyedEntry} to be accessed
     * @return A new {@link GeneratedMethod} with the specified name
     * @throws CheckedFault if generation fails
     * @see #createInstanceDelegate(String, KeyedEntry)
     */
    public static GeneratedMethod createStaticDelegate(String newName, KeyedEntry targetKey) throws CheckedFault {
        final MethodSignature signature = targetKey.getSignature();
        final String descriptor = signature.getDescriptor();

        // The new method takes no arguments and returns the entry's descriptor type. For
        // descriptor "I" this gives "()I".
        final String newDescriptor = "()" + descriptor;
        final ConstantPool2 pool = signature.getPool();
        // The attributes share the entry's constant pool, so the generated code refers to that
        // same pool.
        final Attributes2 attributes = new Attributes2(pool, newName, newDescriptor);
        // 1: public
        attributes.setAccess(1);

        final CodeBuilder builder = new CodeBuilder(pool, 2, 1);
        try {
            final String ownerName = signature.getName();
            // 8: static flag
            if ((signature.getAccess() & 8) == 0) {
                // For a non-static entry, local 0 is loaded first so the instance is on the stack
                // before the access.
                builder.loadLocal(0);
                builder.getField(CodeBuilder.INVOKE_OP, ownerName, descriptor);
            }
            else {
                builder.getStatic(CodeBuilder.INVOKE_OP, ownerName, descriptor);
            }
            builder.returnValue(targetKey.getThisType());
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
        attributes.setCode(builder.build());
        return new GeneratedMethod(attributes, targetKey.getReturnType());
    }

    /**
     * Looks up a method by name in the context of the given owner.
     *
     * @param searchName The name to look up
     * @param owner The owner providing the lookup context
     * @return The method found
     * @throws CheckedFault If the lookup fails or the result is not a method
     */
    public static GeneratedMethod resolveMethod(String searchName, Operand owner) throws CheckedFault {
        // A null descriptor skips the mapping step, so this is a plain lookup.
        return resolveMethod(searchName, owner, null, null);
    }

    /**
     * Looks up a method by name in the context of the given owner, optionally
     * registering a mapping first.
     *
     * @param searchName The name to look up
     * @param owner The owner providing the lookup context
     * @param delegateInfo The key of the mapping to register
     * @param delegateDescriptor The value of the mapping to register; no mapping is registered when {@code null}
     * @return The method found
     * @throws CheckedFault If the lookup fails or the result is not a method
     */
    public static GeneratedMethod resolveMethod(String searchName, Operand owner, String delegateInfo, String delegateDescriptor) throws CheckedFault {
        // Each call builds its own Context from owner.
        final Context context = new Context(owner);
        try {
            // The mapping is registered before the lookup runs. Only delegateDescriptor is tested
            // for null; delegateInfo is passed on as given, even when it is null.
            if (delegateDescriptor != null) {
                context.map(delegateInfo, delegateDescriptor);
            }
            final MemberReference member = context.lookup(searchName);
            // A null result also fails this test. A missing member and a member that is not a
            // method both end in "not a method".
            if (member instanceof GeneratedMethod) {
                return (GeneratedMethod) member;
            }
        } catch (CompileException e) {
            throw new CheckedFault(e);
        }
        throw new CheckedFault("not a method");
    }

    /**
     * Creates a new public {@link GeneratedMethod} that takes one argument of the type of
     * {@code targetKey} and returns void. The argument is loaded and passed to
     * {@code targetKey} through the instance in local 0, or statically when the entry is static.
     * @param newName The method name of the new method
     * @param targetKey The {@link KeyedEntry} to be accessed
     * @return A new {@link GeneratedMethod} with the specified name
     * @throws CheckedFault if generation failed
     */
    public static GeneratedMethod createInstanceDelegate(String newName, KeyedEntry targetKey) throws CheckedFault {
        final MethodSignature signature = targetKey.getSignature();
        final String descriptor = signature.getDescriptor();

        // The new method takes one argument of the entry's type and returns void. For descriptor
        // "I" this gives "(I)V".
        final String newDescriptor = "(" + descriptor + ")V";
        final ConstantPool2 pool = signature.getPool();
        final Attributes2 attributes = new Attributes2(pool, newName, newDescriptor);
        // 1: public
        attributes.setAccess(1);

        final CodeBuilder builder = new CodeBuilder(pool, 3, 3);
        try {
            final String ownerName = signature.getName();
            // 8: static flag
            if ((signature.getAccess() & 8) == 0) {
                // The instance in local 0 is handled before slot 1, so it comes ahead of the
                // argument when the call is made.
                builder.loadLocal(0);
                builder.load(1, targetKey.getThisType());
                builder.putField(CodeBuilder.INVOKE_OP, ownerName, descriptor);
            }
            else {
                builder.load(1, targetKey.getThisType());
                builder.putStatic(CodeBuilder.INVOKE_OP, ownerName, descriptor);
            }
            // A null type here matches the void return declared in newDescriptor.
            builder.returnValue(null);
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
        attributes.setCode(builder.build());
        return new GeneratedMethod(attributes, targetKey.getReturnType());
    }
    
    /**
     * Creates a method with the specified access flags and signature.
     * 
     * @param access The access flags for the method
     * @param ownerIn The class that will own this method
     * @param methodName The name of the method
     * @param params An array representing the parameter types
     * @param exceptions An array of exception types this method can throw
     * @param signature The generic signature of the method
     * @param returnType An operand representing the method's return type
     * @return A new GeneratedMethod with the specified properties
     * @throws CheckedFault If the method cannot be created
     */
    public static GeneratedMethod createMethodWithAccess(int access, Operand ownerIn, String methodName, Operand[] params, Operand[] exceptions, String signature, Operand returnType) throws CheckedFault {
        GeneratedMethod method;
        try {
            // Access, exceptions and signature are applied after construction. A ChainedException
            // from any of these steps becomes a CheckedFault, and no method is returned.
            method = new GeneratedMethod(ownerIn, methodName, params, returnType);
            method.setAccess(access);
            method.setExceptions(exceptions);
            method.setSignature(signature);
        } catch (ChainedException e) {
            throw new CheckedFault(e);
        }
        return method;
    }
    
    /**
     * Creates a public method with the specified parameters and exceptions.
     * 
     * @param owner The class that will own this method
     * @param name The name of the method
     * @param params An array representing the parameter types
     * @param exceptions An array of exception types this method can throw
     * @param returnType An operand representing the method's return type
     * @return A new GeneratedMethod with public access
     * @throws CheckedFault If the method cannot be created
     */
    public static GeneratedMethod createPublicMethod(Operand owner, String name, Operand[] params, Operand[] exceptions, String signature, Operand returnType) throws CheckedFault {
        // Access flag 1 is public, as in the delegate builders above.
        return createMethodWithAccess(1, owner, name,params, exceptions, signature, returnType);
    }

    /**
     * 创建一个委托方法。
     * @param delegate The delegated method
     * @param newDescriptor The new descriptor
     * @param returnType Return type of the delegated method or {@code null}
     * @return A new delegation {@link GeneratedMethod}
     * @throws CheckedFault If the new method could not be generated
     */
    public static GeneratedMethod createDelegatingMethod(Operand owner, String newName, Operand[] params, Operand[] newExceptions, GeneratedMethod delegate, Descriptor newDescriptor, Operand returnType) throws CheckedFault {
        // All the work is done by ArgWriter.delegate, and no exception is wrapped here.
        return ArgWriter.delegate(owner, newName, params, newExceptions, delegate, newDescriptor, returnType);
    }
    
    /**
     * Copies a method from one owner to another.
     * 
     * <p>This method creates a copy of the provided method with a new owner,
     * preserving the method's name, descriptor, and access flags.</p>
     * 
     * @param methodIn The method to copy
     * @param ownerNew The new owner for the method
     * @return A new GeneratedMethod with the specified owner
     * @throws CheckedFault If an error occurs during method copying
     */
    private static GeneratedMethod copyMethod(GeneratedMethod methodIn, Operand ownerNew) throws CheckedFault , ChainedException{
            final Attributes2 oldBuilder = methodIn.getBuilder();
            final String methodName = oldBuilder.getName();
            final String descriptor = oldBuilder.getDescriptor();
    
            // The copy is built in the new owner's constant pool. Name, descriptor and access are
            // taken from the old attributes.
            final ConstantPool2 pool = ownerNew.getOwnerInfo().getPool();
            final Attributes2 attributes = new Attributes2(pool, methodName, descriptor);
            attributes.setAccess(oldBuilder.getAccess());
            final AnnotationList annotations = oldBuilder.getAnnotations();
            // Annotations are rebuilt against the new pool. A method with no annotations gets
            // none.
            if (annotations != null) {
                final AnnotationList newAnnotations = (AnnotationList) annotations.toAttribute(pool, (Map) null);
                attributes.setAnnotations(newAnnotations);
            }

            // Locals and stack start at zero and are set once the body has been generated.
            final CodeBuilder code = new CodeBuilder(pool, 0, 0);
            int arg, locals;
            final boolean isStatic = AccessFlags.isStatic(methodIn.getAccess());
            final Operand oldOwner = methodIn.getReturnType();
            final Operand[] params = methodIn.getParams();
            // A static method's parameters start at slot 0. Otherwise slot 0 holds the receiver
            // and the parameters start at slot 1.
            if (isStatic) {
                locals = code.reserveSlots(params, 0);
                code.invokeStatic(oldOwner, methodName, descriptor);
            }
            else {
                code.load(0, oldOwner);
                locals = code.reserveSlots(params, 1);
                code.invokeVirtual(oldOwner, methodName, descriptor);
            }
            code.returnValue(methodIn.getReturnValue());

            // One slot is added to the reserveSlots result, and the stack equals locals but is
            // never below 2. If reserveSlots returns 3, locals and stack are both 4. If it returns
            // 0, locals is 1 and stack is 2.
            locals++;
            code.setLocals(locals);
            if (locals < 2) {
                locals = 2;
            }
            code.setStack(locals);
            attributes.setCode(code.build());
            return new GeneratedMethod(attributes, ownerNew);
    }
    
    /**
     * Creates a method with the specified parameters and exceptions.
     * 
     * <p>This method creates a new method with the provided parameters,
     * exceptions, and return type.</p>
     * 
     * @param ownerIn The class that will own this method
     * @param descriptorNew The name for the new method
     * @param paramsNew An array representing the parameter types
     * @param exceptionsNew An array of exception types this method can throw
     * @param operand The return type of the method
     * @return A new GeneratedMethod
     * @throws ChainedException If an error occurs during creation
     */
    public static GeneratedMethod createConstructor(Operand ownerIn, String descriptorNew, Operand[] paramsNew, Operand[] exceptionsNew, Operand operand) throws ChainedException {
        // Only the exceptions are set here. Access and signature keep whatever the constructor
        // gives them, unlike in createMethodWithAccess.
        GeneratedMethod generatedMethod = new GeneratedMethod(ownerIn, descriptorNew, paramsNew, operand);
        generatedMethod.setExceptions(exceptionsNew);
        return generatedMethod;
    }
}
