/*
 * Binds two float-setting operations to reflectively located methods or fields at first use,
 * through mutable call sites whose targets are method handles. The constructor gets string keys
 * for each setter from lazily created call sites, choosing different ones by license state, and
 * hands them to methodLink; setOneFloat and setTwoFloats then forward to the resulting invokers.
 * Resolution turns a packed long key into a table slot, XOR-decodes the stored text once, and
 * parses owner, member name and types from '\b'-separated segments. It then searches superclasses
 * and interfaces and caches the found Class, Method or Field back into resolvedCache. Bootstrap
 * handles and call sites are kept in LinkageCell slots, and a stored linkage error is rethrown on
 * every later use.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatSetterLinker extends BaseLink
{
/**
 * Static, so every instance shares it; getStringTable hands back the same array reference that
 * setStringTable stored, not a copy.
 */
private static String[] stringTable; public static void setStringTable(String[ ] table) {stringTable = table;}
/**
 * Both are built once in the constructor and differ only in arity: one float argument versus two.
 */
private final ReflectiveInvoker3 pairSetter; private final ReflectiveInvoker3 singleSetter;

/**
 * Scans only the class's own declared fields, matching the name and the exact field type by
 * identity, and returns the first match or null; superclasses are walked by resolveField, not
 * here.
 */
private static Field findDeclaredField(Class targetClass, String fieldName, Class fieldType)
{
	for (Field candidate : targetClass.getDeclaredFields()) {
	if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) return candidate;
}

return null; 
}

/**
 * Returns the Class for a key's slot, loading it by its decoded name only while the cache still
 * holds a String and then overwriting the slot so later calls skip loading. Slot 1 is preset to
 * int.class, so a key selecting it returns that directly. A load failure becomes a
 * RuntimeException carrying only the message text.
 */
private static Class resolveClass(long entry)
{
Class q = null;
int n = decodeEntry(entry);
Object o = resolvedCache[n];


try	{
	if (o instanceof String)
		{
		q = Class.forName(decodedNames[n]);
		resolvedCache[n] = q; return q;
		}
} catch (Exception ex) {	throw new RuntimeException(ex.toString());}


	q = (Class)o; return q;
}



/**
 * Depth-first over the interface graph: the class's own fields first, then each interface in
 * declaration order, recursively; the first match wins.
 */
private static Field findField(Class targetClass, String fieldName, Class fieldType)
{
	Field currentField = findDeclaredField(targetClass, fieldName, fieldType);
	if (currentField != null) return currentField;
	Class[ ] tc = targetClass.getInterfaces();
	if (tc != null) {
        for (int i = 0; i<tc.length;i++) { currentField = findField(tc[i], fieldName, fieldType); if (currentField != null) return currentField;  }
	} 

return null;
}


/**
 * The site's first target is invokeBootstrap with lookup, site, name and type pre-bound, while the
 * call's own arguments are collected into an Object[]. The first invocation therefore runs the
 * linker, which relinks the site. explicitCastArguments adapts the Object-typed handle to
 * callType.
 */
private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType callType)
{


final MutableCallSite callSite = new MutableCallSite(callType);

        try {
			callSite.setTarget( MethodHandles.explicitCastArguments( MethodHandles.insertArguments( bootstrapHandle().asCollector(Object[].class, callType.parameterCount()), 0, lookup, callSite, methodName, callType), callType  ) );
            return callSite;
        } catch (final Exception ex) {		throw new RuntimeException("" + " : " + methodName + " : " + callType.toString(), ex);      }
}

/**
 * The segment loop expects every type segment, including the return type, to end with '\b'. With
 * "owner\bname\bP1\bP2\bR\b" the do-while counts 4 before indexOf returns -1, minus 2 gives 2
 * parameters. The for loop then reads 3 segments, and the last one (R) is left in corn as the
 * return type.
 */
private static Method resolveMethod(long entry)
{
Method result = null;
int mc = decodeEntry(entry);
Object resolvedMethod = resolvedCache[mc];
if (resolvedMethod instanceof String)
	{
	// spec layout: owner, name, parameter types, return type; each separated by '\b'
	String methodSpec = decodedNames[mc];
	int delimiterPos = methodSpec.indexOf('\b');
	final Class classz = resolveClass(Long.parseLong(methodSpec.substring(0, delimiterPos), 36));
	int segmentStart = delimiterPos + 1;
	int segmentEnd = methodSpec.indexOf('\b', segmentStart);
	final String methodName = methodSpec.substring(segmentStart, segmentEnd);
	int parameterCount = 0;
	int cursor = segmentEnd;
	do	{
		parameterCount++; 
		++cursor;
		cursor = methodSpec.indexOf('\b', cursor);
	} while (cursor > -1);
	parameterCount=parameterCount-2;
	Class[ ] parameterTypes = new Class[parameterCount];
	Class corn = null;
	segmentStart= segmentEnd + 1;
	for (int i = 0; i<parameterCount+1;i++)
		{
		segmentEnd = methodSpec.indexOf('\b', segmentStart);
		corn = resolveClass(Long.parseLong(methodSpec.substring(segmentStart, segmentEnd), 36));
        if (i<parameterCount) parameterTypes[i] = corn;
		segmentStart = segmentEnd + 1;
		}
	// Searches declared methods up the superclass chain first; if getSuperclass yields null before
	// java.lang.Object is reached, the class for a fixed key is used instead.
	Class clz=classz;
	while(true)
		{
		result = findDeclaredMethod(clz, methodName, corn, parameterCount, parameterTypes);
		if (result != null) { resolvedCache[mc] = result; return result;}
		if (clz.getName().equals("java.lang.Object")) break;
		clz = clz.getSuperclass(); if (clz == null) { clz = resolveClass(216688254600462L); break;}
		}
		
		Class tc = classz;
		Class[] irfa;


	// Runs only after the class chain fails, checking the interfaces of each class from the owner
	// upward; a match is cached just like a declared one.
	while(true)
		{
		irfa = tc.getInterfaces();
        if (irfa != null) 
			{
			for (int i = 0; i < irfa.length;i++)
				{result = findMethod(irfa[i], methodName, corn, parameterCount, parameterTypes); if (result != null) { resolvedCache[mc] = result; return result;}	}
			}
		if (tc.getName().equals("java.lang.Object"))  break;
		tc = tc.getSuperclass(); if (tc == null) tc = resolveClass(216688254600462L);
		}
	
		StringBuffer errorText = new StringBuffer();
	errorText.append("NoSuchMethodException in "); errorText.append(classz.getName());	errorText.append(' ');
	errorText.append(corn.getName());	errorText.append(' ');
	errorText.append(methodName);	errorText.append('(');
	// The ++i/--i pair looks ahead without advancing, so a comma goes only between names: with two
	// parameters it writes "A, B".
	for (int i = 0; i < parameterCount; i++) {
	errorText.append(parameterTypes[i].getName());
    if (++i < parameterCount) errorText.append(", ");
	--i;}
	 errorText.append(')');
		throw new RuntimeException(errorText.toString());
		}
  else result = (Method)resolvedMethod;	return result;
}







/**
 * The first character of the name is compared with numeric codes. Codes 195, 229, 194 and 'B'
 * resolve a field and pick an instance getter, instance setter, static getter or static setter.
 * Otherwise a method is resolved: 206 gives findVirtual, 232 gives findStatic, and anything else
 * gives findSpecial with the declaring class as caller.
 */
private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String methodName, final MethodType callType, final long encodedBindingData)
{
	MethodHandle targetHandle = null; Field searchField = null; Method searchMethod = null;
	// the first character of the call name selects the kind of member handle
	char c = methodName.charAt(0);
	try
	{
	if (c != 195 && c != 229 && c != 194 && c != 'B')
		{
		searchMethod = resolveMethod(encodedBindingData);
		Class classz = searchMethod.getDeclaringClass();
		String methodName1 = searchMethod.getName();
		MethodType mt = MethodType.methodType(searchMethod.getReturnType(), searchMethod.getParameterTypes());
		if (c == 206)
			{targetHandle = lookup.findVirtual(classz, methodName1, mt);}
		else if (c == 232) targetHandle = lookup.findStatic(classz, methodName1, mt);
		else targetHandle = lookup.findSpecial(classz, methodName1, mt, classz);
		}
	else	{
		searchField = resolveField(encodedBindingData);
		Class classz = searchField.getDeclaringClass();
		String fieldName = searchField.getName();
		Class fieldType = searchField.getType();
		
		if (c == 195) targetHandle = lookup.findGetter(classz, fieldName, fieldType);
		else if (c == 229)  targetHandle = lookup.findSetter(classz, fieldName, fieldType);
		else if (c == 194) targetHandle = lookup.findStaticGetter(classz, fieldName, fieldType);
		else targetHandle =  lookup.findStaticSetter(classz, fieldName, fieldType);
			}
	// The call's last argument is the packed binding key, which the resolved member does not take,
	// so a long parameter is dropped at that position to match callType's shape.
	return MethodHandles.dropArguments(targetHandle, callType.parameterCount()-1,   	long.class);
	}
	catch (final Exception ex) { StringBuilder sb = new StringBuilder(); sb.append(ex.getClass().getName()); sb.append(" : "); sb.append( (searchField != null) ? searchField.toString() : ((searchMethod != null) ? searchMethod.toString() : " null ")); sb.append(" : "); sb.append(ex.toString());throw new RuntimeException(sb.toString());      }
}



public static String[] getStringTable() {return stringTable;}
	
	
	
/**
 * Parallel five-slot tables indexed by the key's bits from 46 up. resolvedCache holds a String
 * until the member is resolved, then the Class, Method or Field. decodedNames holds the decoded
 * spec text, and any index of 5 or more throws.
 */
private static final Object[ ] resolvedCache = new Object[5];
private static final String[ ] decodedNames = new String[5] ;

/**
 * Slot 1 is resolved in advance and already has a name, so decodeEntry returns at once for it; the
 * other slots hold Strings and are decoded and resolved on first use.
 */
private static void initTables()
{
resolvedCache[0] = "";
resolvedCache[1] = int.class;
decodedNames[1] = "java/lang/Integer";
resolvedCache[2] = "";
resolvedCache[3] = "";
resolvedCache[4] = "";

}

static {
initTables();
if (getStringTable() != null) setStringTable(new String[4]);
}



// XOR-decodes the table entry selected by the top bits of the key, once
private static int decodeEntry(final long entry)
{
// The slot index is entry>>>46; memoized, so a slot with decoded text or an already resolved
// member is returned without decoding again.
final int mapv=(int)(entry>>>46);
if (decodedNames[mapv] != null) return mapv;
Object o = resolvedCache[mapv];
if (!(o instanceof String)) return mapv;
int shift = 0;
// Bits 42 to 47 pick a base from a fixed 64-entry permutation; these bits overlap the two lowest
// index bits.
switch ((int)((entry >>> 42)&0x3F))
	{
case 0: shift= 0x1D; break;
case 1: shift= 0x3B; break;
case 2: shift= 0x18; break;
case 3: shift= 0x01; break;
case 4: shift= 0x3F; break;
case 5: shift= 0x06; break;
case 6: shift= 0x1A; break;
case 7: shift= 0x25; break;
case 8: shift= 0x10; break;
case 9: shift= 0x1C; break;
case 10: shift= 0x35; break;
case 11: shift= 0x0D; break;
case 12: shift= 0x39; break;
case 13: shift= 0x21; break;
case 14: shift= 0x34; break;
case 15: shift= 0x31; break;
case 16: shift= 0x2B; break;
case 17: shift= 0x27; break;
case 18: shift= 0x09; break;
case 19: shift= 0x3D; break;
case 20: shift= 0x04; break;
case 21: shift= 0x3A; break;
case 22: shift= 0x0C; break;
case 23: shift= 0x3E; break;
case 24: shift= 0x22; break;
case 25: shift= 0x30; break;
case 26: shift= 0x36; break;
case 27: shift= 0x07; break;
case 28: shift= 0x0A; break;
case 29: shift= 0x19; break;
case 30: shift= 0x3C; break;
case 31: shift= 0x00; break;
case 32: shift= 0x11; break;
case 33: shift= 0x2D; break;
case 34: shift= 0x2F; break;
case 35: shift= 0x16; break;
case 36: shift= 0x32; break;
case 37: shift= 0x15; break;
case 38: shift= 0x29; break;
case 39: shift= 0x0F; break;
case 40: shift= 0x1F; break;
case 41: shift= 0x2C; break;
case 42: shift= 0x0B; break;
case 43: shift= 0x1B; break;
case 44: shift= 0x26; break;
case 45: shift= 0x23; break;
case 46: shift= 0x1E; break;
case 47: shift= 0x14; break;
case 48: shift= 0x02; break;
case 49: shift= 0x17; break;
case 50: shift= 0x24; break;
case 51: shift= 0x0E; break;
case 52: shift= 0x08; break;
case 53: shift= 0x2A; break;
case 54: shift= 0x03; break;
case 55: shift= 0x05; break;
case 56: shift= 0x33; break;
case 57: shift= 0x12; break;
case 58: shift= 0x13; break;
case 59: shift= 0x20; break;
case 60: shift= 0x38; break;
case 61: shift= 0x37; break;
case 62: shift= 0x2E; break;
case 63: shift= 0x28; break;
	}
int base = shift;
int[ ] keys = new int[6];
// Six 7-bit fields are taken from bits 35 down to 0 and reduced by the base modulo 128: a field of
// 5 with base 0x1D gives 5 - 29 = -24, then 104.
for (int i=0;i<6;i++)
	{
	int value = (int)((entry >>> (7*(5-i))) & 0x7F);
	value = value - base; if (value<0) value = value + 128;
	keys[i] = value;
	}
char[ ] characters = ((String)o).toCharArray();
// Characters are XORed with the six keys in rotation; the first zero key ends decoding, leaving
// the remaining characters unchanged.
for (int i = 0; i < characters.length; i++)
			{
			final int c = keys[i % keys.length];
			if (c == 0) break;
			characters[i] = (char)(characters[i] ^ c);
			}
decodedNames[mapv] = new String(characters);
return mapv;
}



/**
 * The method counterpart of findField: declared methods of the class, then each of its interfaces
 * recursively, first match wins.
 */
private static Method findMethod(Class targetClass, String methodName, Class returnType, int parameterCount, Class[ ] parameterTypes)
{
		Method sm = findDeclaredMethod(targetClass, methodName, returnType, parameterCount, parameterTypes); if (sm != null) return sm;
		Class[ ] icf = targetClass.getInterfaces();
        if (icf != null) {
            for (int i = 0; i<icf.length;i++) { sm = findMethod(icf[i], methodName, returnType, parameterCount, parameterTypes); if (sm != null) return sm; }
        } 
		
return null;
}


/**
 * A candidate must match the name, the return type by identity, the parameter count and each
 * parameter type by identity. The inner loop returns once all indices match and breaks to the next
 * candidate on the first mismatch.
 */
private static Method findDeclaredMethod(Class targetClass, String methodName, Class returnType, int parameterCount, Class[ ] parameterTypes)
{
	

	for (Method candidate : targetClass.getDeclaredMethods()) {
	if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType)
		{ 	
		Class[ ] ca = candidate.getParameterTypes();
		if (ca.length == parameterCount)
			{
			 for (int i = 0; ; i++) { if (i >= parameterCount) return candidate; if (ca[i] != parameterTypes[i]) { break; } } }
		}
	}

return null;

}






/**
 * When licensed, each setter is linked with keys from call sites 1 and 3 and a true flag.
 * Otherwise the keys come from sites 4 and 5, with LinkDefaults.fallbackFlag passed as the flag.
 */
public FloatSetterLinker()
{
super(Settings.FLOAT_SETTER);
if (AppController.current.isLicensed())
	{
	singleSetter=methodLink(stringSite0(0xA98,345430251956979L), true, void.class, new Class[]{float.class});
	pairSetter = methodLink(stringSite1(0xA99,345430251956979L), true, void.class, float.class,float.class);
	}
else
	{
	singleSetter=methodLink(stringSite2(0xA9A,345430251956979L), LinkDefaults.fallbackFlag, void.class, new Class[]{float.class});
pairSetter = methodLink(stringSite3(0xA9B,345430251956979L), LinkDefaults.fallbackFlag, void.class, float.class,float.class);


}

	
}


/**
 * Runs on a site's first call: it builds the real handle, retargets the site so later calls go
 * straight to it, then serves this call by spreading the collected arguments. Every Throwable is
 * rethrown unchanged through rethrow.
 */
private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType callType, Object[] methodNumArray)
{
    try {



	MethodHandle actualLinkedMethod = createHandle(lookup, callSite, methodName, callType, (long)( methodNumArray[methodNumArray.length-1]));

		callSite.setTarget( MethodHandles.explicitCastArguments(actualLinkedMethod, callType));

		return actualLinkedMethod.asSpreader(Object[].class, methodNumArray.length).invoke(methodNumArray);}
    catch (final Throwable ex) { throw rethrow(ex);      }

}

 /**
  * Forwards to the one-float invoker chosen in the constructor.
  */
 public void setOneFloat(Object target, float value) {      singleSetter.invoke(target, value);     }  

public void setTwoFloats(Object target, float valueOne, float valueTwo) {    pairSetter.invoke(target, valueOne, valueTwo);  }

/**
 * Field specs are owner, name and type, with the type running to the end of the text and no
 * trailing '\b'. For each class it checks declared fields, then interfaces, then moves to the
 * superclass. It throws once java.lang.Object has been checked without a match.
 */
private static Field resolveField(long fieldEntry)
{
Field field = null;
int fc = decodeEntry(fieldEntry);
Object ob = resolvedCache[fc];


	if (ob instanceof String)
		{
		// spec layout: owner, name, field type; separated by '\b'
		final String fieldSpec = decodedNames[fc];
		final int delimiterPos = fieldSpec.indexOf('\b');
		final Class classz = resolveClass(Long.parseLong(fieldSpec.substring(0, delimiterPos), 36));
		final int segmentStart = delimiterPos + 1;
		final int segmentEnd = fieldSpec.indexOf('\b', segmentStart);
		final String fieldName = fieldSpec.substring(segmentStart, segmentEnd);
		final int ending = segmentEnd + 1;
		final Class fieldType = resolveClass(Long.parseLong(fieldSpec.substring(ending), 36));
		Class clz = classz;
		
		while(true)
			{
			
			field = findDeclaredField(clz, fieldName, fieldType);
            if (field != null) { resolvedCache[fc] = field; return field;}
			Class[ ] ci = clz.getInterfaces();
			if (ci != null) {
			for (int i = 0; i<ci.length;i++)
				{
				field = findField(ci[i], fieldName, fieldType); 
				if (field != null) { resolvedCache[fc] = field; return field;}

				}
				}
				
			if (clz.getName().equals("java.lang.Object")) 
					{
					final StringBuffer errorText = new StringBuffer();
					errorText.append("NoSuchFieldException in "); errorText.append(classz.getName());	
					errorText.append(' '); errorText.append(fieldType.getName());	
					errorText.append(' '); errorText.append(fieldName);	
					throw new RuntimeException(errorText.toString());
					}
			clz = clz.getSuperclass(); if (clz == null) clz = resolveClass(216688254600462L);
			}
		}
		else field = (Field)ob;

return field;
}

/**
 * The unchecked cast lets any Throwable, checked ones included, escape without a throws clause;
 * the return type lets callers write "throw rethrow(ex)".
 */
private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {    throw (T)t;   }

/**
 * Cell 0 holds the handle for the bootstrap method. A lookup failure is turned into a
 * LinkageError, stored, and thrown again by every get.
 */
private static MethodHandle bootstrapHandle() {
LinkageCell q = LinkageCell.cells.get(0);
if (q == null) try {
q = LinkageCell.keep(0, MethodHandles.lookup().findStatic(FloatSetterLinker.class, "", bootstrapType()), null);}
	catch (ReflectiveOperationException ex) { q = LinkageCell.keep(0, null, LinkageCell.failure(ex));}
	catch (LinkageError ex) { q = LinkageCell.keep(0, null, ex);}
return (MethodHandle)q.get();
}
/**
 * Parameter order must match invokeBootstrap: lookup, site, name, type and the collected argument
 * array.
 */
private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });}
/**
 * Cell 1 holds a call site typed (int, long) String. invokeExact needs exactly those static types,
 * so page stays int, seed stays long and the result is cast to String.
 */
private static String stringSite0(int page, long seed){ LinkageCell q = LinkageCell.cells.get(1); if (q == null) try { q = LinkageCell.keep(1, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);} catch (LinkageError ex) { q = LinkageCell.keep(1, null, ex);} try {return (String)((CallSite)q.get()).getTarget().invokeExact(page, seed);} catch (Throwable __t) {throw LinkageCell.pass(__t);}}
/**
 * Cell 2 holds the handle that creates the string call sites, typed (Lookup, String, MethodType)
 * CallSite.
 */
private static MethodHandle siteBootstrap() { LinkageCell q = LinkageCell.cells.get(2);if (q == null) try { q = LinkageCell.keep(2, MethodHandles.lookup().findStatic(FloatSetterLinker.class, "", siteBootstrapType()), null); } catch (ReflectiveOperationException ex) { q = LinkageCell.keep(2, null, LinkageCell.failure(ex));} catch (LinkageError ex) { q = LinkageCell.keep(2, null, ex);} return (MethodHandle)q.get();} private static MethodType siteBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType stringSiteType() { return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});}
/**
 * Same as stringSite0 but with its own cell, 3, and so its own call site.
 */
private static String stringSite1(int page, long seed){ LinkageCell q = LinkageCell.cells.get(3); if (q == null) try { q = LinkageCell.keep(3, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);} catch (LinkageError ex) { q = LinkageCell.keep(3, null, ex);} try {return (String)((CallSite)q.get()).getTarget().invokeExact(page, seed);} catch (Throwable __t) {throw LinkageCell.pass(__t);}}
/**
 * Same pattern as stringSite0, but the call site is kept in cell 4.
 */
private static String stringSite2(int page, long seed){ LinkageCell q = LinkageCell.cells.get(4); if (q == null) try { q = LinkageCell.keep(4, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);} catch (LinkageError ex) { q = LinkageCell.keep(4, null, ex);} try {return (String)((CallSite)q.get()).getTarget().invokeExact(page, seed);} catch (Throwable __t) {throw LinkageCell.pass(__t);}}
/**
 * Same pattern as stringSite0, but the call site is kept in cell 5.
 */
private static String stringSite3(int page, long seed){ LinkageCell q = LinkageCell.cells.get(5); if (q == null) try { q = LinkageCell.keep(5, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);} catch (LinkageError ex) { q = LinkageCell.keep(5, null, ex);} try {return (String)((CallSite)q.get()).getTarget().invokeExact(page, seed);} catch (Throwable __t) {throw LinkageCell.pass(__t);}}


/**
 * Six slots: 0 is the bootstrap handle, 2 the site-creating handle, and 1, 3, 4 and 5 the string
 * call sites. Each slot keeps a value or the error that prevented it.
 */
private static final class LinkageCell {
private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6); final Object value; final LinkageError error;
/**
 * compareAndSet makes the first stored cell win; a thread that loses the race gets the winner's
 * cell, so every caller sees one value or one error.
 */
LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; } static LinkageCell keep(int page, Object value, LinkageError error) { cells.compareAndSet(page, null, new LinkageCell(value, error)); return cells.get(page); } Object get() { if (error != null) throw error; return value; }
/**
 * The bootstrap result must be a CallSite whose target type equals args[2], the requested
 * MethodType. Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
 */
static Object site(MethodHandle fn, Object... args) { try { Object v = fn.invokeWithArguments(args); if (!(v instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)v).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return v; } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
/**
 * Requires at least two parameters with Lookup first, then casts the result through an identity
 * handle of the class in args[2].
 */
static Object constant(MethodHandle fn, Object... args) { try { if (fn.type().parameterCount() < 2 || fn.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(fn.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); } }
/**
 * Maps each reflective exception to the matching LinkageError: access, missing method or missing
 * field. Anything else becomes IncompatibleClassChangeError, and a LinkageError cause is returned
 * as is.
 */
static LinkageError failure(ReflectiveOperationException e) { Throwable cause = e.getCause(); if (cause instanceof LinkageError) return (LinkageError)cause; LinkageError result = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage()); result.initCause(cause == null ? e : cause); return result; }
/**
 * Same unchecked rethrow as rethrow, used when a call site target throws.
 */
static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; } }
}
