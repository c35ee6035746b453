/*
 * Builds float, double and Set-typed member accessors once, in the constructor, and exposes them
 * through small read and write methods. For each field it picks one of two bindings, depending on
 * Config3.getCachedValue() and, for the float pair, on the licence state. Member names reach
 * bindField and methodLink through decodeStringN helpers. Each helper links a CallSite on first
 * use and caches it in its own CallLinkage cell. A static table pair turns packed long tokens into
 * Class, Method and Field objects, caching each result in place of its encoded text. The bootstrap
 * methods turn those members into MethodHandles installed in MutableCallSites.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicAccessors3 extends BaseLinker {

	
	/**
	 * Number of 7-bit key values decodeTableIndex extracts from a token: six values taken from
	 * bits 0 to 41.
	 */
	private static final int MASK_SIZE =
		6;
	private final FieldAccessor floatAccessorPrimary;
	private final FieldAccessor floatAccessorSecondary;
	private final FieldAccessor doubleAccessorTertiary;
	/**
	 * Not final because it is assigned only when Config3.getCachedValue() is above 13; otherwise
	 * it stays null.
	 */
	private ReflectiveInvoker3 setAccessor;
	private final FieldAccessor doubleAccessorPrimary;
	private final FieldAccessor doubleAccessorSecondary;

	
	public DynamicAccessors3() {
		super(Settings.linkerKind);

		// Above 13, the three double accessors are bound with flag true; otherwise with
		// LinkFlags.defaultFlag. Each name comes from its own decodeStringN helper, with
		// consecutive first arguments.
		if (Config3.getCachedValue() > 13) {
			doubleAccessorPrimary = bindField(decodeString0(8633,325036346025902L),true,Double.TYPE);
			doubleAccessorSecondary = bindField(decodeString1(8634,325036346025902L),true,Double.TYPE);
			doubleAccessorTertiary = bindField(decodeString2(8635,325036346025902L),true,Double.TYPE);
		} else {
			doubleAccessorPrimary = bindField(decodeString3(8636,325036346025902L),LinkFlags.defaultFlag,Double.TYPE);
			doubleAccessorSecondary = bindField(decodeString4(8637,325036346025902L),LinkFlags.defaultFlag,Double.TYPE);
			doubleAccessorTertiary = bindField(decodeString5(8638,325036346025902L),LinkFlags.defaultFlag,Double.TYPE);
		}
		
		try {
			if (Config3.getCachedValue() > 13) {
				// Links a member with Set.class and an empty parameter list; skipped at 13 or
				// below, which leaves readProperty without a target.
				setAccessor = methodLink(decodeString6(8639,325036346025902L),LinkFlags.defaultFlag,Set.class,new Class[0]);
			}
		} catch (HookException e) {
			// unwrapException returns its argument, so this rethrows the same HookException
			// unchanged; the constructor declares no throws clause, so it is unchecked.
			throw unwrapException(e);
		}

		try {
			// Both conditions must hold for flag true; if either is false, both float accessors
			// use LinkFlags.defaultFlag and two other name helpers.
			if (AppController.current.isLicensed() && Config3.getCachedValue() > 13) {
				floatAccessorSecondary = bindField(decodeString7(8640,325036346025902L),true,Float.TYPE);
				floatAccessorPrimary = bindField(decodeString8(8641,325036346025902L),true,Float.TYPE);
			} else {
				floatAccessorSecondary = bindField(decodeString9(8642,325036346025902L),LinkFlags.defaultFlag,Float.TYPE);
				floatAccessorPrimary = bindField(decodeString10(8643,325036346025902L),LinkFlags.defaultFlag,Float.TYPE);
			}
		} catch (HookException e) {
			throw unwrapException(e);
		}
	}

	/**
	 * Requires that the constructor ran with Config3.getCachedValue() above 13, since that is the
	 * only path that sets setAccessor.
	 */
	public Object readProperty(Object target) {
		return setAccessor.invoke(target);
	}
	
	private static HookException unwrapException(HookException e) {
		return e;
	}

	/**
	 * readFloat and writeFloat both go through floatAccessorSecondary, so a value written here is
	 * read back by this method, not by readFloatAlt.
	 */
	public float readFloat(Object target) {
		return floatAccessorSecondary.getFloat(target);
	}
	
	/**
	 * readDouble uses the secondary accessor, readDoubleBackup the tertiary one and readDoubleAlt
	 * the primary one; the three may refer to different fields.
	 */
	public double readDouble(Object target) {
		return doubleAccessorSecondary.getDouble(target);
	}
	
	public double readDoubleBackup(Object o) {
		return doubleAccessorTertiary.getDouble(o);
	}

	public double readDoubleAlt(Object o) {
		return doubleAccessorPrimary.getDouble(o);
	}

	/**
	 * readFloatAlt and writeFloatAlt share floatAccessorPrimary.
	 */
	public float readFloatAlt(Object o) {
		return floatAccessorPrimary.getFloat(o);
	}

	public void writeFloat(Object target, float value) {
		floatAccessorSecondary.setFloat(target, value);
	}

	public void writeFloatAlt(Object target, float value) {
		floatAccessorPrimary.setFloat(target, value);
	}


	/**
	 * Decodes the entry once, then loads the class by its decoded name on first use and replaces
	 * the cached String with the Class, so later calls skip Class.forName. Slot 1 is preset to the
	 * int primitive class and is returned directly. A load failure becomes a RuntimeException
	 * carrying only the exception text, without the cause chain.
	 */
	private static Class resolveClass(long token) {
		int index = decodeTableIndex(token);
		Object cached = resolvedCache[index];
		try {
			if (cached instanceof String) {
				Class resolved = Class.forName(decodedNames[index]);
				resolvedCache[index] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cached;
	}

	// A method entry holds the owner, the name, the parameter types and the return type,
	// separated by '\b'; types are base-36 tokens resolved through resolveClass.
	private static Method resolveMethod(long token) {
		int index = decodeTableIndex(token);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String name = decodedNames[index];
			// Each type token ends with '\b', including the return type. For example,
			// "O\bm\bP\bR\b" yields one parameter P and return type R.
			int dotIdx = name.indexOf('\b');
			Class cls = resolveClass(Long.parseLong(name.substring(0,dotIdx),36));
			int dotIdx2 = name.indexOf('\b',dotIdx + 1);
			String methodName = name.substring(dotIdx + 1, dotIdx2);
			// count ends as the number of '\b' after the method name, which is the number of type
			// tokens; the last token is the return type, so params gets count - 1 slots.
			int count = -1;
			int off = dotIdx2;
			do {
				count++;
				off++;
			} while ((off = name.indexOf('\b',off)) > -1);
			Class[] params = new Class[count - 1];
			Class retCls = null;
			int slashIdx = dotIdx2 + 1;
			for (int i=0; i < count; i++) {
				dotIdx = slashIdx;
				slashIdx = name.indexOf('\b',slashIdx);
				// retCls is overwritten on every pass, so after the loop it holds the last token,
				// the return type.
				retCls = resolveClass(Long.parseLong(name.substring(dotIdx, slashIdx),36));
				if (i < params.length) {
					params[i] = retCls;
				}
				slashIdx++;
			}
			Class current = cls;
			Method result = null;
			// First pass: searches the declared methods of the owner and each superclass up to
			// java.lang.Object. A class with no superclass switches to the class resolved from a
			// fixed token and stops this pass.
			for (;;) {
				result = findDeclaredMethod(current, methodName, retCls, params.length, params);
				if (result != null) {
					resolvedCache[index] = result;
					return result;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(242741912175992L);
					break;
				}
			}

			// Second pass: searches the interfaces of each class in the same chain, recursively
			// through their superinterfaces. It ends only on reaching java.lang.Object, after
			// stepping to the fixed-token class when the superclass is null.
			Class current2 = cls;
			for (;;) {
				Class[] interfaces = current2.getInterfaces();
				if (interfaces != null) {
					for (int i=0; i < interfaces.length; i++) {
						result = findMethodInHierarchy(interfaces[i], methodName, retCls, params.length, params);
						if (result != null) {
							resolvedCache[index] = result;
							return result;
						}
					}
				}
				if (current2.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current2 = current2.getSuperclass()) == null) {
					current2 = resolveClass(242741912175992L);
				}
			}

			// The failure is not cached, so a later call with the same token repeats the whole
			// search. The message reads "NoSuchMethodException in Owner Ret name(P1, P2)".
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ");
			buffer.append(cls.getName()).append(' ');
			buffer.append(retCls.getName()).append(' ');
			buffer.append(methodName);
			buffer.append('(');
			for (int i=0; i < params.length;) {
				buffer.append(params[i].getName());
				if (++i < params.length) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		} else {
			return (Method) cached;
		}
	}

	/**
	 * Matches name, return type and every parameter type by identity, and returns the first match
	 * in getDeclaredMethods order, or null. Modifiers such as static or private are not checked.
	 */
	private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> retCls, int params, Class<?>[] paramArray) {
		Method[] methods = cls.getDeclaredMethods();
		for (int i=0; i < methods.length; i++) {
			Method m = methods[i];
			if (!m.getName().equals(name) || m.getReturnType() != retCls) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			if (types.length != params) {
				continue;
			}
			boolean match = true;
			for (int j=0; j < params; j++) {
				if (types[j] != paramArray[j]) {
					match = false;
					break;
				}
			}
			if (match) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Depth-first: the class's own declared methods, then each superinterface in getInterfaces
	 * order.
	 */
	private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> retCls, int params, Class<?>[] paramArray) {
		Method result = findDeclaredMethod(cls, name, retCls, params, paramArray);
		if (result != null) {
			return result;
		}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i=0; i < interfaces.length; i++) {
				result = findMethodInHierarchy(interfaces[i], name, retCls, params, paramArray);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	// A field entry holds the owner, the name and the type, separated by '\b'.
	private static Field resolveField(long token) {
		int index = decodeTableIndex(token);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String name = decodedNames[index];
			int dotIdx = name.indexOf('\b');
			Class cls = resolveClass(Long.parseLong(name.substring(0,dotIdx),36));
			int dotIdx2 = name.indexOf('\b', dotIdx + 1);
			String fieldName = name.substring(dotIdx + 1, dotIdx2);
			Class retCls = resolveClass(Long.parseLong(name.substring(dotIdx2 + 1),36));
			Class current = cls;
			Field result = null;
			// For each class in the chain, the order is: declared fields, then its interfaces
			// recursively, then the superclass; the first match is cached in place of the encoded
			// string.
			for (;;) {
				result = findDeclaredField(current, fieldName, retCls);
				if (result != null) {
					resolvedCache[index] = result;
					return result;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i=0; i < interfaces.length; i++) {
						result = findFieldInHierarchy(interfaces[i], fieldName, retCls);
						if (result != null) {
							resolvedCache[index] = result;
							return result;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(242741912175992L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ");
			buffer.append(cls.getName()).append(' ');
			buffer.append(retCls.getName()).append(' ');
			buffer.append(fieldName);
			throw new RuntimeException(buffer.toString());
		}
		return (Field) cached;
	}

	/**
	 * Name and exact type must both match; a field with the right name but another type is
	 * skipped.
	 */
	private static Field findDeclaredField(Class<?> cls, String name, Class<?> retCls) {
		Field[] fields = cls.getDeclaredFields();
		for (int i=0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getName().equals(name) && f.getType() == retCls) {
				return f;
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> retCls) {
		Field result = findDeclaredField(cls, name, retCls);
		if (result != null) {
			return result;
		}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i=0; i < interfaces.length; i++) {
				result = findFieldInHierarchy(interfaces[i], name, retCls);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * The first call through the site reaches bootstrapInvoke with the Lookup, the site, the name
	 * and the type bound in front. All call arguments are collected into one Object[], and
	 * explicitCastArguments adapts the result to the site type m.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup h, String s, MethodType m) {
		MutableCallSite callSite = new MutableCallSite(m);
		try {
			MethodHandle mh = bootstrapInvokeHandle();
			mh = mh.asCollector(Object[].class, m.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, h, callSite, s, m);
			mh = MethodHandles.explicitCastArguments(mh, m);
			callSite.setTarget(mh);
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + s + " : " + m.toString(), e);
		}
		return callSite;
	}

	/**
	 * Cell 0 caches this handle; a lookup failure is cached as a LinkageError, so every later call
	 * rethrows it from get() instead of retrying.
	 */
	private static MethodHandle bootstrapInvokeHandle() {
		CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, MethodHandles.lookup()
                        .findStatic(DynamicAccessors3.class, "",
                              bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) linkage.get();
	}

	/**
	 * Matches bootstrapInvoke's parameter list, including the trailing Object[] that asCollector
	 * fills.
	 */
	private static MethodType bootstrapInvokeType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,
			String.class, MethodType.class, Object[].class});
	}

	/**
	 * (int, long) returning String: the shape every decodeStringN passes to invokeExact.
	 */
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[]{int.class ,long.class });
	}

	/**
	 * Same lazy scheme as bootstrapInvokeHandle, on cell 2.
	 */
	private static MethodHandle bootstrapSiteHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, MethodHandles.lookup()
                        .findStatic(DynamicAccessors3.class, "",
                              bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
	}

	/**
	 * The (Lookup, String, MethodType) to CallSite shape that CallLinkage.site passes when it
	 * invokes a bootstrap handle.
	 */
	private static MethodType bootstrapSiteType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,String.class ,MethodType.class });
	}

	
	/**
	 * Each slot holds either encoded text, or, after resolution, the Class, Method or Field it
	 * names; an instanceof String test tells the two apart.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Decoded text per slot, null until decodeTableIndex has run for that slot.
	 */
	private static final String[] decodedNames = new String[5];

	private static void initTables() {
		// Slot 1 starts resolved, so resolveClass returns the primitive class without reading
		// decodedNames[1].
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	// The upper bits of the token select the table entry; the rest build the XOR key
	// that decodes the entry once into decodedNames.
	private static int decodeTableIndex(long packed) {
		// Bits 46 and up select the slot; for five slots, the token must keep this value between 0
		// and 4.
		int index = (int) (packed >>> 46);
		{
			// Returns early when the slot is already decoded, or already resolved to a non-String
			// object, so each entry is decoded at most once.
			if (decodedNames[index] != null) {
				return index;
			}
			Object cached = resolvedCache[index];
			if (!(cached instanceof String)) {
				return index;
			}
		}
		// Bits 42 to 47 pick one of 64 offsets; the switch maps every selector to a distinct value
		// from 0 to 63, with default covering 63.
		int keySel = (int) ((packed >>> 42) & ((1 << 6) - 1));
		int keyOffset;
		switch (keySel & 63) {
		case 0:
			keyOffset = 60;
			break;
		case 1:
			keyOffset = 63;
			break;
		case 2:
			keyOffset = 47;
			break;
		case 3:
			keyOffset = 49;
			break;
		case 4:
			keyOffset = 55;
			break;
		case 5:
			keyOffset = 28;
			break;
		case 6:
			keyOffset = 4;
			break;
		case 7:
			keyOffset = 0;
			break;
		case 8:
			keyOffset = 43;
			break;
		case 9:
			keyOffset = 5;
			break;
		case 10:
			keyOffset = 30;
			break;
		case 11:
			keyOffset = 56;
			break;
		case 12:
			keyOffset = 18;
			break;
		case 13:
			keyOffset = 61;
			break;
		case 14:
			keyOffset = 15;
			break;
		case 15:
			keyOffset = 38;
			break;
		case 16:
			keyOffset = 7;
			break;
		case 17:
			keyOffset = 46;
			break;
		case 18:
			keyOffset = 53;
			break;
		case 19:
			keyOffset = 1;
			break;
		case 20:
			keyOffset = 42;
			break;
		case 21:
			keyOffset = 16;
			break;
		case 22:
			keyOffset = 57;
			break;
		case 23:
			keyOffset = 26;
			break;
		case 24:
			keyOffset = 24;
			break;
		case 25:
			keyOffset = 34;
			break;
		case 26:
			keyOffset = 19;
			break;
		case 27:
			keyOffset = 21;
			break;
		case 28:
			keyOffset = 31;
			break;
		case 29:
			keyOffset = 35;
			break;
		case 30:
			keyOffset = 3;
			break;
		case 31:
			keyOffset = 2;
			break;
		case 32:
			keyOffset = 11;
			break;
		case 33:
			keyOffset = 41;
			break;
		case 34:
			keyOffset = 17;
			break;
		case 35:
			keyOffset = 44;
			break;
		case 36:
			keyOffset = 13;
			break;
		case 37:
			keyOffset = 10;
			break;
		case 38:
			keyOffset = 25;
			break;
		case 39:
			keyOffset = 14;
			break;
		case 40:
			keyOffset = 27;
			break;
		case 41:
			keyOffset = 58;
			break;
		case 42:
			keyOffset = 52;
			break;
		case 43:
			keyOffset = 9;
			break;
		case 44:
			keyOffset = 20;
			break;
		case 45:
			keyOffset = 39;
			break;
		case 46:
			keyOffset = 32;
			break;
		case 47:
			keyOffset = 48;
			break;
		case 48:
			keyOffset = 36;
			break;
		case 49:
			keyOffset = 37;
			break;
		case 50:
			keyOffset = 50;
			break;
		case 51:
			keyOffset = 62;
			break;
		case 52:
			keyOffset = 54;
			break;
		case 53:
			keyOffset = 45;
			break;
		case 54:
			keyOffset = 33;
			break;
		case 55:
			keyOffset = 40;
			break;
		case 56:
			keyOffset = 51;
			break;
		case 57:
			keyOffset = 59;
			break;
		case 58:
			keyOffset = 12;
			break;
		case 59:
			keyOffset = 22;
			break;
		case 60:
			keyOffset = 8;
			break;
		case 61:
			keyOffset = 29;
			break;
		case 62:
			keyOffset = 23;
			break;
		default:
			keyOffset = 6;
			break;
		}
		int[] keys = new int[MASK_SIZE];
		for (int i=0;i < keys.length; i++) {
			// Key i comes from bits 7*(5-i) upward: i = 0 reads bits 35 to 41 and i = 5 reads bits
			// 0 to 6. Subtracting the offset wraps modulo 128; for example, a field of 10 with
			// selector 5 (offset 28) gives 10 - 28 + 128 = 110.
			int shift = 7 * (5 - i);
			int base = (int) ((packed >>> shift) & ((1<<7)-1));
			int key = (base - keyOffset);
			if (key < 0) {
				key += 128;
			}
			keys[i] = key;
		}
		Object value = resolvedCache[index];
		char[] characters = ((String) value).toCharArray();
		// The six keys repeat across the characters; a zero key stops the loop there and leaves
		// the remaining characters as stored.
		for (int i=0; i < characters.length; i++) {
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			characters[i] ^= key;
		}
		decodedNames[index] = new String(characters);
		return index;
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. There are 13 cells: 0 and 2
	 * hold the two bootstrap handles, and 1 and 3 to 12 hold one CallSite per decodeStringN.
	 */
	private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
        }
        static CallLinkage keep(int cell, Object value, LinkageError error) {
          // compareAndSet fills only an empty cell, and the method returns whatever the cell
          // holds. Racing callers therefore all use the first stored linkage, and a losing result
          // is discarded.
          cells.compareAndSet(cell, null, new CallLinkage(value, error));
          return cells.get(cell);
        }
        /**
         * A cached error is thrown again on every call, so a failed link stays failed.
         */
        Object get() {
           if (error != null) {
             throw error;
           }
           return value;
        }
        /**
         * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through; any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
           try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                 throw new ClassCastException();
              }
              if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                 throw new WrongMethodTypeException();
              }
              return made;
          } catch (Error e) { throw e; } catch (Throwable e) {
            throw new BootstrapMethodError(e);
          }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. The result is passed
         * through an identity handle of the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0)
                      != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            Object r = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(r);
          } catch (Error e) { throw e; } catch (Throwable e) {
            throw new BootstrapMethodError(e);
          }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the cause set to the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
          if (e.getCause() instanceof LinkageError) {
             return (LinkageError) e.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
          }
          error.initCause(e.getCause() == null ? e : e.getCause());
          return error;
        }

        /**
         * Throws any Throwable without wrapping or a throws clause; the RuntimeException return
         * type lets callers write throw pass(e), so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
           throw (T) e;
        }
    }

    static {
		// Runs after the array initializers above it, so both tables exist before any slot is
		// filled and before any token lookup.
		initTables();
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		try {
			// The last collected argument is the Long token, which picks the member to link.
			MethodHandle mh = bootstrapMemberHandle(caller, callSite, name, type, (Long) args[args.length - 1]);
			// Installing the cast handle means later calls through this site go straight to the
			// member and skip this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// The current call still needs a result, so the handle is spread over the same
			// arguments, token included, and invoked once here.
			return mh.asSpreader(Object[].class,args.length).invoke(args);
		} catch (Throwable ex) {
			// Rethrows the original Throwable unchanged, including checked exceptions, without a
			// RuntimeException wrapper.
			throw rethrow(ex);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static MethodHandle bootstrapMemberHandle(MethodHandles.Lookup h, MutableCallSite callSite, String s, MethodType m, long token) {
		// The first character of the call-site name selects the access kind; the inline comments
		// label each code.
		char type = s.charAt(0);
		MethodHandle result = null;
		Method method = null;
		Field field = null;
		try {
			if (type == 206 || type == 211 || type == 181 || type == 208) {
				field = resolveField(token);
				Class cls = field.getDeclaringClass();
				String name = field.getName();
				Class retCls = field.getType();
				if (type == 206) {
					result = h.findGetter(cls, name, retCls); // GETFIELD
				}
				else if (type == 211) {
					result = h.findSetter(cls, name, retCls); // PUTFIELD
				}
				else if (type == 181) {
					result = h.findStaticGetter(cls, name, retCls); // GETSTATIC
				}
				else {
					result = h.findStaticSetter(cls, name, retCls); // PUTSTATIC
				}
			} else {
				method = resolveMethod(token);
				Class cls = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (type == 237) {
					result = h.findVirtual(cls, name, mt); // INVOKEVIRTUAL
				}
				else if (type == 225) {
					result = h.findStatic(cls, name, mt); // INVOKESTATIC
				}
				else {
					// findSpecial uses the declaring class as the special caller, so the Lookup h
					// must have private access to it.
					result = h.findSpecial(cls, name, mt, cls); // INVOKESPECIAL
				}
			}
			// Appends an ignored long at the end, so the member handle also accepts the token that
			// the site type carries. For example, a getter of type (Object)double becomes
			// (Object,long)double.
			return MethodHandles.dropArguments(result, m.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder
			.append(e.getClass().getName()).append(" : ")
			.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
			.append(" : ").append(e.toString());
			// The message names the exception class, the resolved field or method (or " null " if
			// resolution itself failed) and the exception text.
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Links on first use a CallSite of type (int,long)String from the cell 2 bootstrap handle, and
	 * caches it or its LinkageError in cell 9. The constructor uses it for
	 * floatAccessorSecondary's name on the licensed path.
	 */
	private static String decodeString7(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(9); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(9, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(9, null, e); 
            } 
        } 
        try { 
            // The (String) cast and the int and long arguments make the call's type exactly
            // (int,long)String, which invokeExact requires and CallLinkage.site checked; any
            // failure is rethrown unchanged.
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 10; it supplies floatAccessorPrimary's name on the licensed path.
	 */
	private static String decodeString8(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(10); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(10, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(10, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 1; it supplies doubleAccessorPrimary's name when the cached value is
	 * above 13.
	 */
	private static String decodeString0(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(1); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(1, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(1, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 5; it supplies doubleAccessorPrimary's name on the default-flag path.
	 */
	private static String decodeString3(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(5); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(5, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(5, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 3; it supplies doubleAccessorSecondary's name when the cached value is
	 * above 13.
	 */
	private static String decodeString1(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(3); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(3, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(3, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 6; it supplies doubleAccessorSecondary's name on the default-flag path.
	 */
	private static String decodeString4(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(6); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(6, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(6, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 4; it supplies doubleAccessorTertiary's name when the cached value is
	 * above 13.
	 */
	private static String decodeString2(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(4); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(4, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(4, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 7; it supplies doubleAccessorTertiary's name on the default-flag path.
	 */
	private static String decodeString5(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(7); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(7, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(7, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 8; it supplies the member name that methodLink binds to setAccessor.
	 */
	private static String decodeString6(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(8); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(8, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(8, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 11; it supplies floatAccessorSecondary's name on the default-flag path.
	 */
	private static String decodeString9(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(11); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(11, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(11, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 

	/**
	 * Same scheme on cell 12, the last of the 13 cells; it supplies floatAccessorPrimary's name on
	 * the default-flag path.
	 */
	private static String decodeString10(int n, long l) { 
        CallLinkage linkage = CallLinkage.cells.get(12); 
        if (linkage == null) { 
            try { 
                linkage = CallLinkage.keep(12, CallLinkage.site( 
                    bootstrapSiteHandle(), MethodHandles.lookup(), "" 
                    ,stringSiteType()), null); 
            } catch (LinkageError e) { 
                linkage = CallLinkage.keep(12, null, e); 
            } 
        } 
        try { 
            return (String)((CallSite) linkage.get()).getTarget().invokeExact(n,l); 
        } catch (Throwable e) { 
            throw CallLinkage.pass(e); 
        } 
    } 
}
