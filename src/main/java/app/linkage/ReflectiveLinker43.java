package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resolves encoded field and method references to method handles and
 * wraps a field accessor created at construction.
 */
public class ReflectiveLinker43 extends BaseLinker {
	private static final String names[] = new String[5];
	private static final Object cache[] = new Object[5];
	static {
  	Object[] objs = cache;
  	objs[0] = "";
  	objs[1] = int.class;
  	names[1] = "java/lang/Integer";
  	objs[2] = "";
  	objs[3] = "";
  	objs[4] = "";
}
	private final FieldAccessor handler;

	/**
	 * Look for a named field declared in a class or any of its interfaces.
	 * 
	 * @param c the Class
	 * @param fieldName the Field name
	 * @param en the field type
	 * @return the Field object
	 */
	private static Field findFieldRecursive(Class c, String fieldName, Class en) {
		Class[] ifaces;
		Field r;
		r = findFieldRecursive(c, fieldName, en);
		if (r != null)
			return r;
		ifaces = c.getInterfaces();
		if (ifaces != null)
			for (int i=0; i<ifaces.length; i++) {
				r = findFieldRecursive(ifaces[i], fieldName, en);
				if (r != null)
					return r;
			}
		return null;
	}

	/**
	 * Converts an encoded code to the correct Field object.
	 * This searches the base class, all super classes and their interfaces
	 * for the correct Field object.
	 *
	 * @param a 64 bit code index
	 * @return The appropriate Field object decoded from the index.
	 */
	private static Field decodeField(long a) {
		Class c;
		String fieldName;
		int r, index;
		Object obj;

		index = decodeIndex(a);
		obj = cache[index];
		if (obj instanceof String) {
			String nm = names[index];
  		r = nm.indexOf((char)8);
  		c = decodeClass(Long.parseLong(nm.substring(0, r), 36));
  		r++;
  		int r1 = nm.indexOf((char)8, r);
  		fieldName = nm.substring(r, r1);
  		obj = nm.substring(r1+1);
  		Class en = decodeClass(Long.parseLong((String)obj, 36));
  		Class cz = c;
			for (;;) {
				Class[] ifaces;
				Field f;

				f = findFieldRecursive(cz, fieldName, en);
				if (f != null) {
					cache[index] = f;
					return f;
				}

				ifaces = cz.getInterfaces();
				if (ifaces != null)
					for (int i=0; i<ifaces.length; i++) {
						f = findFieldRecursive(ifaces[i], fieldName, en);
						if (f != null) {
							cache[index] = f;
							return f;
						}
					}


				if (cz.getName().equals("java.lang.Object"))
					break;
				cz = cz.getSuperclass();
				if (cz == null)
  				cz = decodeClass(229129826892182L);
			}
			StringBuffer bf = new StringBuffer();
			bf.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(en.getName())
  			.append(' ').append(fieldName);
  		throw new RuntimeException(bf.toString());
		} else {
			return (Field) obj;
		}		
	}

	/**
	 * Look for a named Method declared in a class or any of its interfaces.
	 * 
	 * @param c the Class
	 * @param methodName the method name
	 * @param enclosingClass the return type
	 * @param length the number of arguments
	 * @param cls the array of argument types.
	 * @return the matching Method
	 */
	private static Method findMethodRecursive(Class c, String methodName, Class enclosingClass,
	  int length, Class [] cls)
{
	Class [] ifaces;
	Method r;
	r = getDeclaredMethodMatch(c, methodName, enclosingClass, length, cls);
	if (r != null)
		return r;
	ifaces = c.getInterfaces();
	if (ifaces != null)
		for (int i=0; i<ifaces.length; i++) {
			r = findMethodRecursive(ifaces[i], methodName, enclosingClass, length, cls);
			if (r != null)
				return r;
		}
	return null;
}
	/**
	 * Get a value from an object.
	 * @param obj the object
	 * @return the value
	 */
	public Object lookupValue(Object obj) {
		return handler.getObject(obj);
	}

	/**
	 * Convert the Long code to a Class object, loading and caching it
	 * on first use.
	 *
	 * @param id The 64 bit index.
	 * @return the Class described by the index.
	 */
	private static Class decodeClass(long id) {
		Class result = null;
		int index = decodeIndex(id);
		Object cs = cache[index];
		try {
			if (cs instanceof String) {
				result = Class.forName(names[index]);
				cache[index] = result;
				return result;
			}
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cs;
	}

	/**
	 * This throws throwables as unchecked.
	 * @param throwable the throwable to be thrown
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * This is the invocation code called during the first link.
	 * 
	 * @param lookup the java.lang.invoke.MethodHandles.lookup() object
	 * @param callSite the MutableCallsite
	 * @param name the name string
	 * @param mtype the method type
	 * @param args the call arguments, the last one being the encoded code
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType mtype,
	  Object [] args) {
		Object r;
		MethodHandle methodHandle;
		try {
			long code = (Long) args[args.length-1];
			methodHandle = resolveHandle(lookup, callSite, name, mtype, code);
			callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, mtype));
			r = methodHandle.asSpreader(Object [].class, args.length).invoke(args);
			return r;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Look for a declared method matching the specified parameters.
	 * 
	 * @param c the Class
	 * @param methodName the method name
	 * @param ret the return Class
	 * @param length the number of arguments.
	 * @param cls the array of argument classes.
	 * @return the Method object
	 */
	private static Method getDeclaredMethodMatch(Class c, String methodName, Class ret, int length, Class [] cls) {
		Method[] methods = c.getDeclaredMethods();
		for (Method m: methods) {
  		if (!m.getName().equals(methodName))
    		continue;
  		if (m.getReturnType() != ret)
    		continue;
  		Class mc[] = m.getParameterTypes();
  		if (mc.length != length)
    		continue;
  		boolean f = true;
  		for (int j=0; j<length; j++)
    		if (mc[j] != cls[j]) {
      		f = false;
      		break;
    		}
  		if (!f)
    		continue;
			return m;
		}
		return null;
	}

	/**
	 * Converts an encoded code to the correct Method object.
	 * This searches the base class and all super classes, then their
	 * interfaces, for the correct Method object.
	 *
	 * @param a The 64 bit index.
	 * @return the Method.
	 */
	private static Method decodeMethod(long a) {
		Class c, cls[];
		String methodName;
		int r, index;
		Object obj;

		index = decodeIndex(a);
		obj = cache[index];
		if (obj instanceof String) {
			String nm = names[index];
			r = nm.indexOf((char)8);
			c = decodeClass(Long.parseLong(nm.substring(0, r), 36));
			r++;
			int r1 = nm.indexOf((char)8, r);
			methodName = nm.substring(r, r1);
			r = r1;
			int count = -1;
			do {
  			r++;
  			count++;
  			r = nm.indexOf((char)8, r);
			} while (r > -1);
			int argCount = count - 1;
			Class en = null;
			cls = new Class[argCount];
			r = r1 + 1;
			for (int i=0; i<count; i++) {
				r1 = nm.indexOf((char)8, r);
				en = decodeClass(Long.parseLong(nm.substring(r, r1), 36));
				if (i < argCount)
  				cls[i] = en;
				r = r1 + 1;
			}
			Class cz = c;
			for (;;) {
				Method m;

				m = getDeclaredMethodMatch(cz, methodName, en, argCount, cls);
				if (m != null) {
					cache[index] = m;
					return m;
				}

				if (cz.getName().equals("java.lang.Object"))
					break;
				cz = cz.getSuperclass();
				if (cz == null) {
  				decodeClass(229129826892182L);
  				break;
				}
			}
			cz = c;
			for (;;) {
				Class [] ifaces;
				Method m;

				ifaces = cz.getInterfaces();
				if (ifaces != null)
					for (int i=0; i<ifaces.length; i++) {
						m = findMethodRecursive(ifaces[i], methodName, en, argCount, cls);
						if (m != null) {
							cache[index] = m;
							return m;
						}
					}

				if (cz.getName().equals("java.lang.Object"))
					break;
				cz = cz.getSuperclass();
				if (cz == null)
  				cz = decodeClass(229129826892182L);
			}
			StringBuffer bf = new StringBuffer();
			bf.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(en.getName())
  			.append(' ').append(methodName).append('(');
			for (r=0; r<argCount; r++) {
  			bf.append(cls[r].getName());
  			if (r+1<argCount)
    			bf.append(", ");
			}
			bf.append(')');
  		throw new RuntimeException(bf.toString());
		} else {
			return (Method) obj;
		}
	}

	/**
	 * Converts the Long code to a position index. If the name at that
	 * position is not decoded yet, it is decoded and stored.
	 *
	 * @param code The 64 bit index.
	 * @return the position index.
	 */
	private static int decodeIndex(final long code) {
		int index;
		int cs;
		int[] cvs = null;
		Object obj = null;
		char[] cds = null;

		index = (int) (code >>> 46);
		if (names[index] != null)
			return index;
		obj = cache[index];
		if (!(obj instanceof String))
			return index;
		switch ((int) (code >>> 42 & 0x3F)) {
  		case 0: cs = 35; break;
  		case 1: cs = 44; break;
  		case 2: cs = 5; break;
  		case 3: cs = 6; break;
  		case 4: cs = 9; break;
  		case 5: cs = 15; break;
  		case 6: cs = 14; break;
  		case 7: cs = 20; break;
  		case 8: cs = 53; break;
  		case 9: cs = 25; break;
  		case 10: cs = 49; break;
  		case 11: cs = 27; break;
  		case 12: cs = 59; break;
  		case 13: cs = 30; break;
  		case 14: cs = 45; break;
  		case 15: cs = 16; break;
  		case 16: cs = 55; break;
  		case 17: cs = 31; break;
  		case 18: cs = 62; break;
  		case 19: cs = 8; break;
  		case 20: cs = 58; break;
  		case 21: cs = 41; break;
  		case 22: cs = 22; break;
  		case 23: cs = 33; break;
  		case 24: cs = 32; break;
  		case 25: cs = 23; break;
  		case 26: cs = 46; break;
  		case 27: cs = 29; break;
  		case 28: cs = 4; break;
  		case 29: cs = 50; break;
  		case 30: cs = 10; break;
  		case 31: cs = 36; break;
  		case 32: cs = 54; break;
  		case 33: cs = 60; break;
  		case 34: cs = 61; break;
  		case 35: cs = 3; break;
  		case 36: cs = 26; break;
  		case 37: cs = 2; break;
  		case 38: cs = 1; break;
  		case 39: cs = 47; break;
  		case 40: cs = 24; break;
  		case 41: cs = 18; break;
  		case 42: cs = 56; break;
  		case 43: cs = 43; break;
  		case 44: cs = 51; break;
  		case 45: cs = 19; break;
  		case 46: cs = 40; break;
  		case 47: cs = 11; break;
  		case 48: cs = 52; break;
  		case 49: cs = 48; break;
  		case 50: cs = 57; break;
  		case 51: cs = 7; break;
  		case 52: cs = 63; break;
  		case 53: cs = 0; break;
  		case 54: cs = 37; break;
  		case 55: cs = 17; break;
  		case 56: cs = 42; break;
  		case 57: cs = 34; break;
  		case 58: cs = 12; break;
  		case 59: cs = 28; break;
  		case 60: cs = 13; break;
  		case 61: cs = 38; break;
  		case 62: cs = 21; break;
  		default: cs = 39;
		}
		cvs = new int[6];
		for (int i=0; i<cvs.length; i++) {
			int c = (int) (code >>> 7 * (5-i) & 0x7F) - cs;
			if (c < 0)
  			c += 128;
			cvs[i] = c;
		}
		cds = (obj.toString()).toCharArray();
		for (int i=0; i<cds.length; i++) {
  		int q = cvs[i % cvs.length];
  		if (q == 0)
    		break;
  		cds[i] ^= q;
		}
		names[index] = new String(cds);
		return index;
	}

	/**
	 * Create and initialize a CallSite object. This uses the first
	 * bootstrap to install the target.
	 * 
	 * @param lookup A java.lang.invoke.MethodHandles.lookup() object
	 * @param name the name whose meaning is method dependent.
	 * @param mtype the method type
	 * @return the initialized MutableCallSite
	 */
	private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name,
					MethodType mtype) {
		MutableCallSite callSite = new MutableCallSite(mtype);
		try {
			MethodHandle mh = MethodHandles.insertArguments(callSiteBootstrap()
			  .asCollector(Object [].class, mtype.parameterCount()), 0, lookup, callSite,
			  name, mtype);
			callSite.setTarget(MethodHandles.explicitCastArguments(mh, mtype));
		} catch(Exception e) {
			throw new RuntimeException(""+
				  " : " + name + " : " + mtype.toString(),
				  e);
		}
		return callSite;
	}

	/**
	 * Create a MethodHandle from the encoded member data.
	 * 
	 * @param lookup A java.lang.invoke.MethodHandles.lookup() object
	 * @param callSite the Mutable CallSite
	 * @param name the name whose first character selects the access kind.
	 * @param mtype the method type
	 * @param code the 64 bit encoded member code
	 * @return the Method handle
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
	  MutableCallSite callSite, String name, MethodType mtype, long code)
	{
		MethodHandle mh;
		java.lang.reflect.Field field = null;
		java.lang.reflect.Method method = null;
		Class enclosingClass;
		char c;
		String nm;
		MethodType t;

		c = name.charAt(0);
		try {
			if (c == 'é' || c == 'J' || c == 'Í' || c == 'µ') {
  			field = decodeField(code);
  			enclosingClass = field.getDeclaringClass();
  			nm = field.getName();
  			t = MethodType.methodType(field.getType());
  			if (c == 'é')
    			mh = lookup.findGetter(enclosingClass, nm, t.returnType());
  			else if (c == 'J')
    			mh = lookup.findSetter(enclosingClass, nm, t.returnType());
  			else if (c == 'Í')
    			mh = lookup.findStaticGetter(enclosingClass, nm, t.returnType());
  			else
    			mh = lookup.findStaticSetter(enclosingClass, nm, t.returnType());
			} else {
  			method = decodeMethod(code);
  			enclosingClass = method.getDeclaringClass();
  			nm = method.getName();
  			t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
  			if (c == 'z')
    			mh = lookup.findVirtual(enclosingClass, nm, t);
  			else if (c == 'I')
    			mh = lookup.findStatic(enclosingClass, nm, t);
  			else
    			mh = lookup.findSpecial(enclosingClass, nm, t, enclosingClass);
			}
			mh = MethodHandles.dropArguments(mh, mtype.parameterCount()-1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
  			.append((field != null) ? field.toString():
    			  ((method != null) ? method.toString():" null "))
  			.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return mh;
	}

  // The accessor variant depends on the cached config value.
  public ReflectiveLinker43() {
    super(Constants.BASE_TYPE);
    if (Config3.getCachedValue() == 13) {
      handler = fieldLinkTyped(decodeStringFirst(7791, 338705496511610L), FeatureFlags.enabled, Constants.FIELD_TYPE);
    } else {
      handler = fieldLinkTyped(decodeStringSecond(7792, 338705496511610L), true, Constants.FIELD_TYPE);
    }
  }

// Holds a lazily linked value or the linkage error raised while linking it.
private static final class LinkageCell {
  static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
    new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
  final Object value;
  final LinkageError error;

  LinkageCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static LinkageCell keep(int index, Object value, LinkageError error) {
    cells.compareAndSet(index, null, new LinkageCell(value, error));
    return cells.get(index);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object site = bootstrap.invokeWithArguments(arguments);
      if (!(site instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return site;
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      Object operation = bootstrap.invokeWithArguments(arguments);
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(operation);
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  static LinkageError failure(ReflectiveOperationException error) {
    if (error.getCause() instanceof LinkageError) {
      return (LinkageError) error.getCause();
    }
    LinkageError propagated = new IncompatibleClassChangeError(error.getMessage());
    if (error instanceof IllegalAccessException) {
      propagated = new IllegalAccessError(error.getMessage());
    }
    if (error instanceof NoSuchMethodException) {
      propagated = new NoSuchMethodError(error.getMessage());
    }
    if (error instanceof NoSuchFieldException) {
      propagated = new NoSuchFieldError(error.getMessage());
    }
    propagated.initCause(error.getCause() == null ? error : error.getCause());
    return propagated;
  }

  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}

private static java.lang.invoke.MethodHandle callSiteBootstrap() {
  LinkageCell cell = LinkageCell.cells.get(0);
  if (cell == null) {
    try {
      cell =
        LinkageCell.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker43.class, "",
            callSiteBootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      cell = LinkageCell.keep(0, null, LinkageCell.failure(error));
    } catch (LinkageError error) {
      cell = LinkageCell.keep(0, null, error);
    }
  }
  return (MethodHandle) cell.get();
}

private static java.lang.invoke.MethodType callSiteBootstrapType() {
  Class<?>[] parameters = new Class<?>[5];
  parameters[0] = MethodHandles.Lookup.class;
  parameters[1] = java.lang.invoke.MutableCallSite.class;
  parameters[2] = String.class;
  parameters[3] = MethodType.class;
  parameters[4] = Object [].class;
  return MethodType.methodType(Object.class, parameters);
}

// Resolves a string through a lazily linked call site.
private static String decodeStringFirst(int code, long constant) {
  LinkageCell cell = LinkageCell.cells.get(1);
  if (cell == null) {
    try {
      cell = LinkageCell.keep(1, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(),
          "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkageCell.keep(1, null, error);
    }
  }
  try {
    return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(code, constant);
  } catch (Throwable throwable) {
    throw LinkageCell.pass(throwable);
  }
}

private static java.lang.invoke.MethodHandle stringBootstrap() {
  LinkageCell cell = LinkageCell.cells.get(2);
  if (cell == null) {
    try {
      cell =
        LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker43.class, "",
            stringBootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
    } catch (LinkageError error) {
      cell = LinkageCell.keep(2, null, error);
    }
  }
  return (MethodHandle) cell.get();
}

private static java.lang.invoke.MethodType stringBootstrapType() {
  Class<?>[] parameters = new Class<?>[3];
  parameters[0] = MethodHandles.Lookup.class;
  parameters[1] = String.class;
  parameters[2] = MethodType.class;
  return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

private static java.lang.invoke.MethodType stringSiteType() {
  Class<?>[] parameters = new Class<?>[2];
  parameters[0] = int.class;
  parameters[1] = long.class;
  return MethodType.methodType(String.class, parameters);
}

// Resolves a string through a second lazily linked call site.
private static String decodeStringSecond(int code, long constant) {
  LinkageCell cell = LinkageCell.cells.get(3);
  if (cell == null) {
    try {
      cell = LinkageCell.keep(3, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(),
          "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkageCell.keep(3, null, error);
    }
  }
  try {
    return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(code, constant);
  } catch (Throwable throwable) {
    throw LinkageCell.pass(throwable);
  }
}
}
