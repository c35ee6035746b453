/*
 * Maps Java types to descriptor strings, builds method descriptors, and resolves encoded ids into
 * reflective classes, fields and methods and into method handles. The descriptor and name text
 * comes from call sites that each helper links once: the result of linking, or the LinkageError it
 * raised, is stored in its own LinkCell slot and reused after that. resolveClass, resolveField and
 * resolveMethod share the cache and names arrays. decodeSlot turns the stored text of a slot into
 * a readable definition, and the resolver then replaces the slot's String with the Class, Field or
 * Method it found. bootstrap builds MutableCallSites whose first call goes through invokeLinked,
 * which resolves the real target and installs it, so later calls skip resolution.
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ClassIds {
  /**
   * Filled only in the static block, with the primitive types, void and the primitive array types;
   * any other class, for example String.class, is absent and nameOf returns null for it.
   */
  private static final Map<Class<?>,String> nameByType = new HashMap<>();

  /**
   * The first character of a call-site name selects the lookup in resolveHandle: these four marks
   * pick an instance getter, an instance setter, a static getter or a static setter of the
   * resolved field.
   */
  private static final char FIELD_GETTER_MARK      = 'C';
  private static final char FIELD_SETTER_MARK      = 'H';
  private static final char STATIC_FIELD_GETTER_MARK = '\u00c3';
  private static final char STATIC_FIELD_SETTER_MARK = 'c';
  /**
   * Method marks: METHOD_MARK gives findStatic, VIRTUAL_METHOD_MARK gives findVirtual, and any
   * first character that is not one of the six marks falls through to findSpecial.
   */
  private static final char METHOD_MARK            = 'u';
  private static final char VIRTUAL_METHOD_MARK    = '\u00c6';


/**
 * Per-slot state shared by the three resolvers. A slot still holding a String is unresolved. Once
 * resolved it holds the Class, Field or Method, and decodeSlot treats anything that is not a
 * String as already done.
 */
private static final Object[] cache = new Object[8];
/**
 * Decoded definition text per slot, written by decodeSlot on first use; a non-null entry means the
 * slot needs no decoding again.
 */
private static final String[] names = new String[8];
/**
 * Set in the static block to a fresh two-element array whose entries are null; afterwards it is
 * only read or replaced through getTable and setTable.
 */
private static Action[]       table;


static {
  // Fills the eight cache slots before any resolver can read them.
  initCache();
  // these are all the primitive types
  nameByType.put(boolean.class, stringSite0(9226, 502088202127947L));
  nameByType.put(byte.class,    stringSite1(9227, 502088202127947L));
  nameByType.put(char.class,    stringSite2(9228, 502088202127947L));
  nameByType.put(short.class,   stringSite3(9229, 502088202127947L));
  nameByType.put(int.class,     stringSite4(9230, 502088202127947L));
  nameByType.put(long.class,    stringSite5(9231, 502088202127947L));
  nameByType.put(float.class,   stringSite6(9232, 502088202127947L));
  nameByType.put(double.class,   stringSite7(9233, 502088202127947L));
  nameByType.put(void.class,    stringSite8(9234, 502088202127947L));

  // .. and the primitive arrays
  nameByType.put(boolean[].class, stringSite9(9235, 502088202127947L));
  nameByType.put(byte[].class,    stringSite10(9236, 502088202127947L));
  nameByType.put(char[].class,    stringSite11(9237, 502088202127947L));
  nameByType.put(short[].class,   stringSite12(9238, 502088202127947L));
  nameByType.put(int[].class,     stringSite13(9239, 502088202127947L));
  nameByType.put(long[].class,    stringSite14(9240, 502088202127947L));
  nameByType.put(float[].class,   stringSite15(9241, 502088202127947L));
  // Only assigns the table; its place among the puts does not affect the map.
  setTable(new Action[2]);
  nameByType.put(double[].class,   stringSite16(9242, 502088202127947L));

  }

/**
 * Joins the text from stringSite18 with the text nameSite19 gives for ofClass, then hands the
 * combined text to classSite17 to obtain a Class.
 */
public static Class<?> loadArrayClass(Class<?> ofClass) {
  return classSite17(stringSite18(9225, 502088202127947L) + nameSite19(ofClass, 363167888851484L), 492363914155038L);
}
/**
 * Creates a one-element array reflectively and returns its class, so String.class gives
 * String[].class; the length does not change the class, and null input returns null.
 */
public static Class<?> arrayOf(Class<?> ofClass) {
	if (ofClass == null) {
	  return null;
	}
	return java.lang.reflect.Array.newInstance(ofClass, 1).getClass();
}


/**
 * Returns null for any type not registered in the static block.
 */
public static String nameOf(Class<?> type) {
	return nameByType.get(type);
}
/**
 * Registered types come from the map; for every other type the text is computed by the nameSite20
 * call site.
 */
public static String descriptorOf(Class<?> type) {
	String descr = nameOf(type);
	if (descr != null) {
	  return descr;
	}
	return nameSite20(type, 363167888851484L);
}
/**
 * Appends, in order, the stringSite21 text, each parameter's descriptorOf, the stringSite22 text
 * and the return type's descriptorOf. With no parameters, only the two site texts and the return
 * descriptor appear.
 */
public static String methodDescriptor(Class<?> returnType, Class<?>... paramTypes) {
	StringBuilder descr = new StringBuilder();
	descr.append(stringSite21(9223, 502088202127947L));
	for (Class<?> t : paramTypes) {
	  descr.append(descriptorOf(t));
	}
	descr.append(stringSite22(9224, 502088202127947L));
	descr.append(descriptorOf(returnType));
return descr.toString();
}

/**
 * The cast to T is erased, so any Throwable, checked ones included, leaves undeclared. The
 * RuntimeException return type only lets callers write throw rethrow(e); the method never returns
 * normally.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
}
/**
 * Scans only the methods c declares itself, not inherited ones. It needs the same name, the
 * identical return class and parameter classes matched one by one by identity. The first match in
 * getDeclaredMethods order wins, and null means none. paramClasses must hold at least numParams
 * entries.
 */
private static Method findDeclaredMethod(
	  Class c, String methodName, Class retType, int numParams, Class[] paramClasses) {
	  Method[] m = c.getDeclaredMethods();
	  for (int i = 0; i< m.length; i++) {
	    String methN = m[i].getName();
	    Class retC   = m[i].getReturnType();
	    if (methN.equals(methodName) && retC == retType) {
	      Class paramType[] = m[i].getParameterTypes();
	      if (paramType.length == numParams) {
	        boolean matches = true;
	        for (int j=0; j<numParams; j++) {
	          if (paramType[j] != paramClasses[j]) {
	            matches = false;
	            break;
	          }
	        }
	        if (matches) {
	          return m[i];
	        }
	      }
	    }
	  }
	  return null;	
}
/**
 * Checks c, then each of its superinterfaces recursively, depth-first in getInterfaces order.
 * Superclasses are not visited here; resolveMethod walks those itself.
 */
private static Method findMethodInHierarchy(
	  Class c, String methodName, Class retType, int numParams, Class[] paramClasses){
	  Method m = findDeclaredMethod(c,methodName,retType,numParams,paramClasses);
	  if (m!=null) {
	    return m;
	  }
	  Class[] ifs = c.getInterfaces();
	  if (ifs != null) {
	    for (int i=0; i<ifs.length; i++) {
	      m = findMethodInHierarchy(ifs[i],methodName,retType,numParams,paramClasses);
	      if (m!=null) {
	        return m;
	      }
	    }
	  }
	  return null;	
}
/**
 * Only fields declared directly on c whose name and exact type class both match; null if none.
 */
private static Field findDeclaredField(Class c, String name, Class type) {
	  Field[] f = c.getDeclaredFields();
	  for (int i = 0; i< f.length; i++) {
	    if (f[i].getName().equals(name) && f[i].getType() == type) {
	      return f[i];
	    }
	  }
	  return null;	
}
/**
 * Same depth-first walk as findMethodInHierarchy, so fields declared on superinterfaces are found
 * too.
 */
private static Field findFieldInHierarchy(Class c, String name, Class type) {
	  Field f = findDeclaredField(c,name,type);
	  if (f!=null) {
	    return f;
	  }
	  Class[] ifs = c.getInterfaces();
	  if (ifs != null) {
	    for (int i=0; i<ifs.length; i++) {
	      f = findFieldInHierarchy(ifs[i],name,type);
	      if (f!=null) {
	        return f;
	      }
	    }
	  }
	  return null;	
}

/**
 * Unresolved slot text has '\b'-separated fields: the enclosing class id, the method name, then
 * one id per parameter and a final id for the return type, each followed by '\b'. The ids are
 * base-36 longs passed back into resolveClass. The found Method replaces the String in cache, so
 * parsing happens once per slot.
 */
private static Method resolveMethod(long encoded) {
	  int cix = decodeSlot(encoded);
	  Object obj = cache[cix];
	  if (obj instanceof String) {
	    String idDef = names[cix];

	    // Text up to the first separator is a base-36 id, so class references go through the same
	    // slot cache recursively.
	    int endIx = idDef.indexOf('\b');
	    long encl = Long.parseLong(idDef.substring(0,endIx),36);
	    Class enclosingClass = resolveClass(encl);

	    int startIx = ++endIx;
	    endIx = idDef.indexOf('\b',startIx);
	    String methodName = idDef.substring(startIx,endIx);
	    int typesStart = endIx + 1;

	    // count the type entries: parameters followed by the return type
	    int paramCount = -1;
	    // Each pass finds one more separator after the name. For name\bA\bB\bR\b the loop ends
	    // with paramCount 3: two parameters A and B and the return type R. A method with no
	    // parameters has one entry, paramCount 1 and an empty paramTypes.
	    do {
	      paramCount++;
	      endIx++;
	      endIx = idDef.indexOf('\b',endIx);
	    } while (endIx > -1);
	    Class[] paramTypes = new Class[paramCount-1];
	    
	    Class retType = null;
	    endIx = typesStart;
	    // Every entry is resolved into retType. The first paramCount-1 are also kept as
	    // parameters, so after the loop retType holds the last entry, the return type.
	    for (int i=0; i<paramCount; i++) {
	      startIx = endIx;
	      endIx = idDef.indexOf('\b',startIx);
	      // substring up to the next separator, so each type entry needs its own trailing '\b'; an
	      // entry without one makes indexOf return -1 and substring throw.
	      encl = Long.parseLong(idDef.substring(startIx,endIx),36);
	      retType = resolveClass(encl);
	      if (i<paramTypes.length) {
	        paramTypes[i] = retType;
	      }
	      endIx++;
	    }

	    // First pass: the enclosing class and its superclasses up to java.lang.Object, matching
	    // only methods each class declares.
	    Class c = enclosingClass;
	    Method classM = null;
	    while (true) {
	      classM = findDeclaredMethod(c,methodName,retType,paramCount-1,paramTypes);
	      if (classM!=null) {
	        cache[cix] = classM;
	        return classM;
	      }
	      if (c.getName().equals("java.lang.Object")) {
	        break;
	      }
	      // continue with the super class
	      c = c.getSuperclass();
	      // getSuperclass is null for interfaces and primitive types. Here the call's result is
	      // not used, and the superclass pass ends.
	      if (c==null) {
	        resolveClass(316774894362471L);
	        break;
	      }
	    }
	    // Second pass: for the enclosing class and then each superclass, search all of its
	    // interfaces depth-first. This finds methods declared only on interfaces after the class
	    // chain has had no match.
	    Class[] ifs = null;
	    c = enclosingClass;
	    while (true) {
	      ifs = c.getInterfaces();
	      if (ifs != null) {
	        for (int i=0; i<ifs.length; i++) {
	          classM = findMethodInHierarchy(ifs[i],methodName,retType,paramCount-1,paramTypes);
	          // the implemented interfaces
	          // could also define the method
	          if (classM!=null) {
	            cache[cix] = classM;
	            return classM;
	          }
	        }
	      }
	      if (c.getName().equals("java.lang.Object")) {
	        break;
	      }
	      // continue with the interfaces of the super class
	      c = c.getSuperclass();
	      // At the top of a chain that has no superclass, the walk continues with the class
	      // resolved from a fixed id. The loop ends only after a class named java.lang.Object.
	      if (c==null) {
	        c = resolveClass(316774894362471L);
	      }
	    }

	    // No match anywhere: the message lists the enclosing class, return type, method name and
	    // parameter type names.
	    StringBuffer sb = new StringBuffer();
	    sb.append("NoSuchMethodException in ")
	      .append(enclosingClass.getName()).append(' ')
	      .append(retType.getName()).append(' ')
	      .append(methodName).append('(');
	    for (int i=0; i<paramCount-1; i++) {
	      sb.append(paramTypes[i].getName());
	      if (i+1 < paramCount-1) {
	        sb.append("");
	      }
	    }
	    sb.append(')');
	    throw new RuntimeException(sb.toString());
	  }
	  // A slot already resolved is returned as cached; the cast requires that slot to hold a
	  // Method.
	  return (Method)obj;
	}
/**
 * Slot text is enclosing class id, field name and field type id separated by '\b'. The type id
 * runs to the end of the text, without the trailing separator that method entries use. For each
 * class the search checks its declared fields, then its interfaces, and only then its superclass.
 * Unlike resolveMethod, a class's interfaces are checked before its superclass.
 */
private static Field  resolveField(long encoded) {
	  int cix = decodeSlot(encoded);
	  Object obj = cache[cix];
	  Field f = null;
	  if (obj instanceof String) {
	    String idDef = names[cix];

	    int endIx = idDef.indexOf('\b');
	    long encl = Long.parseLong(idDef.substring(0,endIx),36);
	    Class enclosingClass = resolveClass(encl);

	    int startIx = ++endIx;
	    endIx = idDef.indexOf('\b',startIx);
	    String fieldName = idDef.substring(startIx,endIx);

	    startIx = ++endIx;
	    encl = Long.parseLong(idDef.substring(startIx),36);
	    Class type = resolveClass(encl);

	    Class c = enclosingClass;
	    while (true) {
	      f = findDeclaredField(c,fieldName,type);
	      if (f!=null) {
	        cache[cix] = f;
	        return f;
	      }
	      Class[] ifs = c.getInterfaces();
	      if (ifs != null) {
	        for (int i=0; i<ifs.length; i++) {
	          f = findFieldInHierarchy(ifs[i],fieldName,type);
	          if (f!=null) {
	            cache[cix] = f;
	            return f;
	          }
	        }
	      }
	      if (c.getName().equals("java.lang.Object")) {
	        break;
	      }
	      // continue with the super class
	      c = c.getSuperclass();
	      if (c==null) {
	        c = resolveClass(316774894362471L);
	      }
	    }
	    StringBuffer sb = new StringBuffer();
	    sb.append("NoSuchFieldException in ")
	      .append(enclosingClass.getName()).append(' ')
	      .append(type.getName()).append(' ')
	      .append(fieldName);
	    throw new RuntimeException(sb.toString());
	  }
	  return (Field)obj;
	}
/**
 * The decoded text goes to Class.forName, so it must be a binary name in dot form; loading also
 * initializes the class. Any failure becomes a RuntimeException carrying only the original's
 * toString.
 */
private static Class  resolveClass(long encoded){
    int cix = decodeSlot(encoded);
    Object obj = cache[cix];
    Class  c   = null;
    if (obj instanceof String) {
      try {
        c = Class.forName(names[cix]);
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
      // Caching the Class makes later calls with any id decoding to this slot skip forName.
      cache[cix] = c;
      return c;
    }
    return (Class)obj;
  }

/**
 * Replaces the shared table reference; getTable returns whatever array was set last.
 */
public static void setTable(Action[] t) {
	table = t;
}
public static Action[] getTable() {
	return table;
}

/**
 * The bits above 46 pick the slot, which must be below 8, the length of cache and names. Bits 42
 * to 47 choose a key offset, so bits 46 and 47 count toward both. The low 42 bits hold six 7-bit
 * key values.
 */
private static int decodeSlot(long encoded) {
	int slot = (int)(encoded >>> 46);
	// Already decoded, or resolved below, so the stored text is not touched again.
	if (names[slot] != null) {
	  return slot;
	}
	Object cachePos = cache[slot];
	// already resolved?
	if (!(cachePos instanceof String)) {
	  return slot;
	}
	int seed = (int)((encoded>>>42)&0x3fl);
	// Maps each 6-bit value 0..63 to a distinct offset in 0..63; the default branch covers 63.
	switch (seed) {
	  case 0:
	    seed=26; break;
	  case 1:
	    seed=1; break;
	  case 2:
	    seed=5; break;
	  case 3:
	    seed=25; break;
	  case 4:
	    seed=32; break;
	  case 5:
	    seed=55; break;
	  case 6:
	    seed=63; break;
	  case 7:
	    seed=37; break;
	  case 8:
	    seed=6; break;
	  case 9:
	    seed=33; break;
	  case 10:
	    seed=23; break;
	  case 11:
	    seed=36; break;
	  case 12:
	    seed=17; break;
	  case 13:
	    seed=0; break;
	  case 14:
	    seed=40; break;
	  case 15:
	    seed=57; break;
	  case 16:
	    seed=10; break;
	  case 17:
	    seed=30; break;
	  case 18:
	    seed=56; break;
	  case 19:
	    seed=27; break;
	  case 20:
	    seed=15; break;
	  case 21:
	    seed=45; break;
	  case 22:
	    seed=38; break;
	  case 23:
	    seed=46; break;
	  case 24:
	    seed=41; break;
	  case 25:
	    seed=54; break;
	  case 26:
	    seed=19; break;
	  case 27:
	    seed=13; break;
	  case 28:
	    seed=8; break;
	  case 29:
	    seed=9; break;
	  case 30:
	    seed=3; break;
	  case 31:
	    seed=2; break;
	  case 32:
	    seed=48; break;
	  case 33:
	    seed=44; break;
	  case 34:
	    seed=4; break;
	  case 35:
	    seed=14; break;
	  case 36:
	    seed=43; break;
	  case 37:
	    seed=42; break;
	  case 38:
	    seed=62; break;
	  case 39:
	    seed=16; break;
	  case 40:
	    seed=12; break;
	  case 41:
	    seed=49; break;
	  case 42:
	    seed=18; break;
	  case 43:
	    seed=7; break;
	  case 44:
	    seed=51; break;
	  case 45:
	    seed=20; break;
	  case 46:
	    seed=52; break;
	  case 47:
	    seed=28; break;
	  case 48:
	    seed=61; break;
	  case 49:
	    seed=58; break;
	  case 50:
	    seed=24; break;
	  case 51:
	    seed=53; break;
	  case 52:
	    seed=59; break;
	  case 53:
	    seed=29; break;
	  case 54:
	    seed=50; break;
	  case 55:
	    seed=34; break;
	  case 56:
	    seed=47; break;
	  case 57:
	    seed=39; break;
	  case 58:
	    seed=11; break;
	  case 59:
	    seed=60; break;
	  case 60:
	    seed=31; break;
	  case 61:
	    seed=35; break;
	  case 62:
	    seed=22; break;
	  default:
	    seed=21;
	}
	int hashBits = seed;
	int[]  h = new int[6];
	seed = 0;
	for (int i = 0; i < 6; i++) {
	  // Groups are taken most significant first, and each has the offset subtracted with
	  // wraparound at 128. For example a group of 5 with offset 10 gives -5, which becomes 123.
	  h[i] = (int)((encoded >>> (7 * (5 - i))) & 0x7f) - hashBits;
	  if (h[i]<0) {
	    h[i]+=128;
	  }
	}
	// XOR the stored text with the key values until a zero key value
	char[] chars = ((String)cachePos).toCharArray();
	// Key values repeat every six characters. The first key value of zero stops the pass and
	// leaves the remaining characters as stored.
	for (int i = 0; i < chars.length; i++) {
	  int hashVal = h[i % h.length];
	  if ( hashVal != 0 ) {
	    chars[i] = (char)(chars[i] ^ hashVal);
	  } else {
	    break;
	  }
	}
	// Only names is written; cache keeps its String until a resolver replaces it, which is how
	// decodeSlot and the resolvers tell unresolved slots apart.
	names[slot] = new String(chars);
	return slot;
}
/**
 * Slot 1 starts with a Class, so decodeSlot treats it as resolved and never decodes it. The other
 * seven hold Strings and count as unresolved.
 */
private static void initCache() {
  cache[0] = "";
  cache[1] = int.class;
  names[1] = "java/lang/Integer";
  cache[2] = "";
  cache[3] = "";
  cache[4] = "";
  cache[5] = "";
  cache[6] = "";
  cache[7] = "";
}


/**
 * Returns whatever Constants.gtcf answers for the current thread, the caller's handle id and the
 * given frame length.
 */
public static boolean checkFrame(ReflectiveInvoker3 caller, int frameLength) {
  return Constants.gtcf(Thread.currentThread(), caller.getHandleId(), frameLength);
}
/**
 * Logs every frame of the current thread's stack, top first, between two extra log calls. The
 * frames of this method and getStackTrace are included.
 */
public static void dumpStack() {
  AppController.log("");
  StackTraceElement[] stack = Thread.currentThread().getStackTrace();
  for (StackTraceElement el : stack) {
    AppController.log(el.toString());
  }
  AppController.log("");
}
/**
 * Compares exact class names, so calleeC must be in binary dot form. A null calleeM matches any
 * method of that class, and a null calleeC returns false. The scanned stack includes this method's
 * own frame, so asking for ClassIds with a null method name is always true.
 */
public static boolean isCalledFrom(String calleeC, String calleeM) {
  if (calleeC == null) {
    return false;
  }
  StackTraceElement[] stack = Thread.currentThread().getStackTrace();
  for (StackTraceElement el : stack) {
    String classN = el.getClassName();
    String methodN = el.getMethodName();

    if (classN.equals(calleeC)) {
      if (calleeM == null) {
        return true;
      }
      if (methodN.equals(calleeM)) {
        return true;
      }
    }

  }
  return false;
}
/**
 * level counts from the top of the array getStackTrace returns, so the smallest levels name frames
 * of this call itself. A negative level or one past the stack depth returns an empty string.
 */
public static String callerMethodName(int level) {
  int i=0;
  StackTraceElement[] stack = Thread.currentThread().getStackTrace();
  for (StackTraceElement el : stack) {
    if (i++ == level) {
      return el.getMethodName();
    }
  }
  return "";
}


/**
 * Immutable result of linking one slot: the value, or the LinkageError to throw again on every
 * later use.
 */
private static final class LinkCell {
  /**
   * One slot per site helper: 0 and 2 to 17 plus 20 and 23 for the string sites, 1 for
   * bootstrapHandle, 18 for invokeHandle, 19 for classSite17, and 21 and 22 for the name sites.
   */
  static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(25);
  final Object value;
  final LinkageError error;

  LinkCell(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet installs only into an empty slot. When two threads link the same slot at once,
   * both return the first cell stored and the other result is dropped. A stored failure is kept as
   * well, so linking is never retried.
   */
  static LinkCell keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new LinkCell(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args are lookup, name and type; the site's target type must equal args[2]. ClassCastException
   * and WrongMethodTypeException are wrapped in BootstrapMethodError, a LinkageError, which the
   * site helpers catch and store. Other Errors pass through unchanged.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
    try {
      Object value = bootstrap.invokeWithArguments(args);
      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) value).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return value;
    } catch (Error error) {
      throw error;
    } catch (Throwable error) {
      throw new BootstrapMethodError(error);
    }
  }

  /**
   * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
   * through an identity handle of the class in args[2], which casts the value to that class.
   */
  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error error) {
      throw error;
    } catch (Throwable error) {
      throw new BootstrapMethodError(error);
    }
  }

  /**
   * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
   * NoSuchMethodException and NoSuchFieldException map to their matching Errors, and any other
   * exception gives IncompatibleClassChangeError, with the original cause attached, or the
   * exception itself if it has none.
   */
  static LinkageError failure(ReflectiveOperationException error) {
    if (error.getCause() instanceof LinkageError) {
      return (LinkageError) error.getCause();
    }
    LinkageError out = new IncompatibleClassChangeError(error.getMessage());
    if (error instanceof IllegalAccessException) {
      out = new IllegalAccessError(error.getMessage());
    }
    if (error instanceof NoSuchMethodException) {
      out = new NoSuchMethodError(error.getMessage());
    }
    if (error instanceof NoSuchFieldException) {
      out = new NoSuchFieldError(error.getMessage());
    }
    out.initCause(error.getCause() == null ? error : error.getCause());
    return out;
  }

  /**
   * Same unchecked throw as rethrow, used so whatever invokeExact throws reaches the caller
   * unwrapped.
   */
  static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
    throw (T) error;
  }
}

private static String stringSite0(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(0);
  if (cell == null) {
    try {
      // bootstrapHandle is called inside this try, so a failed bootstrap lookup is also stored in
      // this slot.
      cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(0, null, error);
    }
  }
  try {
    // invokeExact demands exact static types: the String cast and the int and long arguments must
    // match stringSiteType, or the call throws WrongMethodTypeException.
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Shared by every site helper, so the static lookup against bootstrapType is done once, and a
 * failure is stored as a LinkageError.
 */
private static MethodHandle bootstrapHandle() {
  LinkCell cell = LinkCell.cells.get(1);
  if (cell == null) {
    try {
      cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ClassIds.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      cell = LinkCell.keep(1, null, LinkCell.failure(error));
    } catch (LinkageError error) {
      cell = LinkCell.keep(1, null, error);
    }
  }
  return (MethodHandle) cell.get();
}

/**
 * (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap at the end of the
 * class.
 */
private static MethodType bootstrapType() {
  Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(CallSite.class, args);
}

/**
 * Target type of every string site: (int, long) returning String.
 */
private static MethodType stringSiteType() {
  Class<?>[] args = {int.class, long.class};
  return MethodType.methodType(String.class, args);
}

/**
 * Same as stringSite0, using slot 2.
 */
private static String stringSite1(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(2);
  if (cell == null) {
    try {
      cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(2, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 3.
 */
private static String stringSite2(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(3);
  if (cell == null) {
    try {
      cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(3, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 4.
 */
private static String stringSite3(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(4);
  if (cell == null) {
    try {
      cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(4, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 5.
 */
private static String stringSite4(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(5);
  if (cell == null) {
    try {
      cell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(5, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 6.
 */
private static String stringSite5(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(6);
  if (cell == null) {
    try {
      cell = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(6, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 7.
 */
private static String stringSite6(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(7);
  if (cell == null) {
    try {
      cell = LinkCell.keep(7, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(7, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 8.
 */
private static String stringSite7(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(8);
  if (cell == null) {
    try {
      cell = LinkCell.keep(8, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(8, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 9.
 */
private static String stringSite8(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(9);
  if (cell == null) {
    try {
      cell = LinkCell.keep(9, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(9, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 10.
 */
private static String stringSite9(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(10);
  if (cell == null) {
    try {
      cell = LinkCell.keep(10, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(10, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 11.
 */
private static String stringSite10(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(11);
  if (cell == null) {
    try {
      cell = LinkCell.keep(11, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(11, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 12.
 */
private static String stringSite11(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(12);
  if (cell == null) {
    try {
      cell = LinkCell.keep(12, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(12, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 13.
 */
private static String stringSite12(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(13);
  if (cell == null) {
    try {
      cell = LinkCell.keep(13, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(13, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 14.
 */
private static String stringSite13(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(14);
  if (cell == null) {
    try {
      cell = LinkCell.keep(14, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(14, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 15.
 */
private static String stringSite14(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(15);
  if (cell == null) {
    try {
      cell = LinkCell.keep(15, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(15, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 16.
 */
private static String stringSite15(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(16);
  if (cell == null) {
    try {
      cell = LinkCell.keep(16, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(16, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 17.
 */
private static String stringSite16(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(17);
  if (cell == null) {
    try {
      cell = LinkCell.keep(17, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(17, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Slot 18: static handle of the invokeType shape, which matches invokeLinked's parameters;
 * bootstrap collects call arguments into its trailing Object[].
 */
private static MethodHandle invokeHandle() {
  LinkCell cell = LinkCell.cells.get(18);
  if (cell == null) {
    try {
      cell = LinkCell.keep(18, MethodHandles.lookup().findStatic(ClassIds.class, "", invokeType()), null);
    } catch (ReflectiveOperationException error) {
      cell = LinkCell.keep(18, null, LinkCell.failure(error));
    } catch (LinkageError error) {
      cell = LinkCell.keep(18, null, error);
    }
  }
  return (MethodHandle) cell.get();
}

private static MethodType invokeType() {
  Class<?>[] args = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
  return MethodType.methodType(Object.class, args);
}

/**
 * Slot 19: the site type is (String, long) returning Class, and the Class cast at invokeExact must
 * stay exact.
 */
private static Class classSite17(String text, long salt) {
  LinkCell cell = LinkCell.cells.get(19);
  if (cell == null) {
    try {
      cell = LinkCell.keep(19, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(19, null, error);
    }
  }
  try {
    return (Class) ((CallSite) cell.get()).getTarget().invokeExact(text, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

private static MethodType classSiteType() {
  Class<?>[] args = {String.class, long.class};
  return MethodType.methodType(Class.class, args);
}

/**
 * Same pattern as stringSite0, slot 20.
 */
private static String stringSite18(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(20);
  if (cell == null) {
    try {
      cell = LinkCell.keep(20, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(20, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Slot 21: (Class, long) returning String; the parameter is declared as java.lang.Class so
 * invokeExact sees exactly that type.
 */
private static String nameSite19(java.lang.Class clazz, long salt) {
  LinkCell cell = LinkCell.cells.get(21);
  if (cell == null) {
    try {
      cell = LinkCell.keep(21, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(21, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(clazz, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

private static MethodType nameSiteType() {
  Class<?>[] args = {Class.class, long.class};
  return MethodType.methodType(String.class, args);
}

/**
 * Same as nameSite19, slot 22.
 */
private static String nameSite20(java.lang.Class clazz, long salt) {
  LinkCell cell = LinkCell.cells.get(22);
  if (cell == null) {
    try {
      cell = LinkCell.keep(22, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(22, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(clazz, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 23.
 */
private static String stringSite21(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(23);
  if (cell == null) {
    try {
      cell = LinkCell.keep(23, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(23, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Same pattern, slot 24.
 */
private static String stringSite22(int id, long salt) {
  LinkCell cell = LinkCell.cells.get(24);
  if (cell == null) {
    try {
      cell = LinkCell.keep(24, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      cell = LinkCell.keep(24, null, error);
    }
  }
  try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);
  } catch (Throwable error) {
    throw LinkCell.pass(error);
  }
}

/**
 * Reached only on a site's first calls, through the collector bootstrap installs. args holds every
 * call argument, and the last one must be the encoded id as a Long.
 */
private static Object invokeLinked(MethodHandles.Lookup in, MutableCallSite site, String name,
    MethodType type, Object[] args) {
  try {
    MethodHandle target = resolveHandle(in, site, name, type,
        (Long) args[args.length - 1]);
    // Relinks the site so later calls go straight to the resolved handle; explicitCastArguments
    // adapts its declared types, such as the receiver class, to the site type.
    site.setTarget(MethodHandles.explicitCastArguments(target, type));
    // The resolved handle takes the original arguments plus the trailing long, which is
    // args.length parameters, so spreading the whole array fits.
    return target.asSpreader(Object[].class, args.length).invoke(args);
  } catch (Throwable error) {
    throw rethrow(error);
  }
}


/**
 * Fields are looked up through their declaring class, so a field found on a superclass or
 * interface is accessed where it is declared. For methods, the handle type is rebuilt from the
 * reflected return and parameter types.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup in, MutableCallSite site,
    String kind, MethodType type, long encoded) {
  char mode = kind.charAt(0);
  Class declaringClass;
  String name;
  Field f = null;
  Method m = null;
  MethodHandle target;
  try {
    if (mode == FIELD_GETTER_MARK || mode == FIELD_SETTER_MARK
            || mode == STATIC_FIELD_GETTER_MARK || mode == STATIC_FIELD_SETTER_MARK) {
      f = resolveField(encoded);
      declaringClass = f.getDeclaringClass();
      name = f.getName();
      Class type2 = f.getType();
      if (mode == FIELD_GETTER_MARK) {
        target = in.findGetter(declaringClass, name, type2);
      } else if (mode == FIELD_SETTER_MARK) {
        target = in.findSetter(declaringClass, name, type2);
      } else if (mode == STATIC_FIELD_GETTER_MARK) {
        target = in.findStaticGetter(declaringClass, name, type2);
      } else {
        target = in.findStaticSetter(declaringClass, name, type2);
      }
    } else {
      m = resolveMethod(encoded);

      declaringClass = m.getDeclaringClass();
      name = m.getName();
      MethodType methodType =
          MethodType.methodType(m.getReturnType(), m.getParameterTypes());

      if (mode == VIRTUAL_METHOD_MARK) {
        target = in.findVirtual(declaringClass, name, methodType);
      } else if (mode == METHOD_MARK) {
        target = in.findStatic(declaringClass, name, methodType);
      } else {
        target = in.findSpecial(declaringClass, name, methodType, declaringClass);
      }
    }
    // Adds one ignored long at the end of the target. For a site of type (Object, int, long) void,
    // gap is 2, and the target's two parameters plus the dropped long match the site.
    int gap = type.parameterCount() - 1;
    return MethodHandles.dropArguments(target, gap, long.class);
  } catch (Exception e) {
    // The message combines the exception class, the resolved member, or " null " if none was
    // found, and the exception text; the cause itself is not attached.
    StringBuilder sb = new StringBuilder();
    sb.append(e.getClass().getName()).append("")
            .append(f != null ? f.toString() : m != null ? m.toString() : " null ").append("").append
            (e.toString());
    throw new RuntimeException(sb.toString());
  }
}

/**
 * The site starts pointing at invokeLinked with lookup, site, kind and type bound in front and all
 * call arguments collected into an array; that first call replaces the target.
 */
private static CallSite bootstrap(MethodHandles.Lookup in, String kind, MethodType type) {
  MutableCallSite site = new MutableCallSite(type);
  try {
    // asCollector packs exactly type.parameterCount() arguments into the trailing Object[] of
    // invokeType.
    MethodHandle invoker =
            invokeHandle().asCollector(Object[].class, type.parameterCount());
    // explicitCastArguments fits the generic Object-returning collector to the site type, boxing
    // primitive arguments and casting the result.
    site.setTarget(MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(invoker, 0, in, site, kind, type), type));
  } catch (Exception e) {
    // Any failure building the initial target becomes a RuntimeException naming the kind and type,
    // with the original exception as its cause.
    throw new RuntimeException("" + "" + kind + "" +
            type.toString(), e);
  }
  return site;
}
}
