/*
 * Keeps an ordered list of Project entries as a configuration item, marks the item changed after
 * each add or remove, and writes the list to and reads it from a JsonObject tied to the item's
 * path. JSON property names are not literals: each one comes from a keyN helper that links a call
 * site on first use, stores it in a shared atomic cell array, and invokes its target with an int
 * and a long. A second group of static helpers reads strings from a static pool, resolves them
 * into classes, fields and methods, and writes each result back into its pool slot. It then builds
 * a method handle and retargets a mutable call site to it on the first call. fromJson loads the
 * entries before it picks the current one by title, so findEntry sees the new list.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * stores a list of project entries
 */
public class EntryList2 extends ConfigItem<Project, EntryList2> {

	/**
	 * Decoded text for each pool slot; a non-null entry means decodeLong0 has already run for that
	 * slot and skips it next time.
	 */
	private static final String[] decodedStrings = new String[5];
	/**
	 * Backing list in insertion order; fromJson and autoSync clear it in place, and getEntries
	 * hands out this same list.
	 */
	private final List<Project> entries = new ArrayList<Project>();
	/**
	 * A slot starts as an encoded String and is replaced by the resolved Class, Field or Method
	 * once a resolver succeeds, which lets later lookups return at once.
	 */
	private static final Object[] pool = new Object[5];
	
	static {
		// Fills the pool before any static resolver runs; the resolvers index it without null
		// checks.
		init();
	}

	/**
	 * Returns its argument unchanged, so each catch block that calls it rethrows the same
	 * HookException.
	 */
	private static HookException unwrapException(HookException e) {
		return e;
	}
	
	public static EntryList2 create(Object superClass, String path) {
		return new EntryList2(superClass, path);
	}
	
	// decodes the pooled string whose index is carried in the upper bits of the key
	private static int decodeLong0(long l) {
		// The unsigned shift leaves the top 18 bits, which must give an index below the pool
		// length of five, or the array access fails.
		int idx = (int)(l >>> 46);
	
		// Returns early when the slot is already decoded or already holds a resolved object, so
		// each slot is decoded at most once.
		if(decodedStrings[idx] != null) return idx;
		else if(!(pool[idx] instanceof String)) return idx;
		
		int mask;
	
		// Bits 42 to 47 select a per-key offset from the fixed table below; the last six-bit
		// value, 63, falls to the default.
		switch((int)(l >>> 42 & 63)) {
			case 0: mask = 54; break;
			case 1: mask = 49; break;
			case 2: mask = 25; break;
			case 3: mask = 44; break;
			case 4: mask = 19; break;
			case 5: mask = 7; break;
			case 6: mask = 21; break;
			case 7: mask = 59; break;
			case 8: mask = 39; break;
			case 9: mask = 15; break;
			case 10: mask = 6; break;
			case 11: mask = 18; break;
			case 12: mask = 60; break;
			case 13: mask = 35; break;
			case 14: mask = 10; break;
			case 15: mask = 43; break;
			case 16: mask = 17; break;
			case 17: mask = 12; break;
			case 18: mask = 30; break;
			case 19: mask = 23; break;
			case 20: mask = 36; break;
			case 21: mask = 47; break;
			case 22: mask = 57; break;
			case 23: mask = 31; break;
			case 24: mask = 55; break;
			case 25: mask = 1; break;
			case 26: mask = 20; break;
			case 27: mask = 22; break;
			case 28: mask = 13; break;
			case 29: mask = 38; break;
			case 30: mask = 8; break;
			case 31: mask = 45; break;
			case 32: mask = 11; break;
			case 33: mask = 58; break;
			case 34: mask = 46; break;
			case 35: mask = 5; break;
			case 36: mask = 63; break;
			case 37: mask = 40; break;
			case 38: mask = 24; break;
			case 39: mask = 56; break;
			case 40: mask = 48; break;
			case 41: mask = 28; break;
			case 42: mask = 37; break;
			case 43: mask = 3; break;
			case 44: mask = 16; break;
			case 45: mask = 50; break;
			case 46: mask = 9; break;
			case 47: mask = 34; break;
			case 48: mask = 2; break;
			case 49: mask = 33; break;
			case 50: mask = 52; break;
			case 51: mask = 51; break;
			case 52: mask = 14; break;
			case 53: mask = 4; break;
			case 54: mask = 29; break;
			case 55: mask = 61; break;
			case 56: mask = 32; break;
			case 57: mask = 62; break;
			case 58: mask = 27; break;
			case 59: mask = 42; break;
			case 60: mask = 53; break;
			case 61: mask = 0; break;
			case 62: mask = 41; break;
			default: mask = 26; break;
		}
	
		// Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the offset
		// modulo 128; a group of 5 with offset 7 gives -2, which wraps to 126.
		int[] ints = new int[6];
	
		for(int x = 0; x < 6; ++x) {
			int b = (int)(l >>> (5 - x) * 7 & 127) - mask;
			ints[x] = b < 0 ? b + 128 : b;
		}
	
		char[] data = ((String)pool[idx]).toCharArray();
	
		// XORs characters with the six values in turn and stops at the first character whose value
		// is zero; if the third value is zero, only characters 0 and 1 change.
		for(int c = 0; c < data.length && ints[c % ints.length] != 0; ++c) data[c] ^= ints[c % ints.length];
	
		// The pool slot still holds the encoded String, which is how the resolvers tell the slot
		// is not yet resolved.
		decodedStrings[idx] = new String(data);
	
		return idx;
	}

	/**
	 * adds an entry
	 * @param p the entry to add
	 */
	public void addEntry(Project p) {
		// Neither null nor duplicates are rejected; the list keeps whatever is added.
		entries.add(p);
		setChange();
	}

	@Override
	public JsonObject toJson(boolean child) {
		JsonObject json = new JsonObject();
		// The path is always written, because fromJson rejects any object whose path property
		// differs.
		json.addProperty(key0(4261, 340012617917315L), getPath());
	
		// When there is no current entry, its title property is left out, and fromJson then leaves
		// the current value unset.
		Project p = getCurrent();
		try {
			if(p != null) {
				json.addProperty(key1(4262, 340012617917315L), p.getTitle());
			}
		}
		catch(HookException e) {
			throw unwrapException(e);
		}
	
		// An empty list writes no array property, and fromJson leaves entries empty in that case
		// because it clears them first.
		if(!entries.isEmpty()) {
			JsonArray arr = new JsonArray();
	
			for(Project proj : entries) {
				// The child flag is passed unchanged to each project.
				arr.add(proj.toJson(child));
			}
	
			json.add(key2(4263, 340012617917315L), arr);
		}
	
		return json;
	}
	
	// searches the class and, recursively, its interfaces for a field
	private static Field findFieldDeep(Class owner, String name, Class type) {
		// Checks only the fields declared on owner, with the same name and an identical type;
		// superclasses are walked by resolveField.
		Field field = findDeclaredField(owner, name, type);
		if(field != null) {
			return field;
		}
		else {
			Class[] interfaces = owner.getInterfaces();
			if(interfaces != null) {
				for(int i = 0; i < interfaces.length; ++i) {
					Field found;
					// Depth first; the first match in the order getInterfaces returns wins.
					if((found = findFieldDeep(interfaces[i], name, type)) != null) {
						return found;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * The first target collects every call argument into an Object[] and hands it, together with
	 * lookup, site, name and type, to the require1 handle; so the first call goes through the
	 * linking path.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
	
		try {
			MethodHandle target = MethodHandles.insertArguments(require1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
		}
		catch(Exception e) {
			// Wraps any failure with the site name and type so the failing link can be found.
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	
		return site;
	}
	
	/**
	 * Decodes the slot, loads the class by the decoded name on first use, and replaces the slot
	 * with the Class so later calls return it directly.
	 */
	private static Class resolveClass(long l) {
		Class clazz = null;
	
		int idx = decodeLong0(l);
		Object o = pool[idx];
	
		try {
			if(o instanceof String) {
				clazz = Class.forName(decodedStrings[idx]);
				pool[idx] = clazz;
				return clazz;
			}
		}
		catch(Exception e) {
			// The rethrown exception carries only the text of the original one.
			throw new RuntimeException(e.toString());
		}
	
		clazz = (Class)o;
	
		return clazz;
	}
	
	// links the call site to the resolved handle, then invokes it with the given arguments
	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// The key is the last call argument, boxed as a Long because the collector packed all
			// arguments into objects.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
			// Retargets the site before invoking, so later calls go straight to the resolved
			// member and skip this path.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// Spreads the whole array, key included; the handle ignores the key because
			// resolveHandle added a dropped long parameter for it.
			handle = handle.asSpreader(Object[].class, args.length);
			return handle.invoke(args);
		}
		catch(Throwable th) {
			// Rethrows any throwable as is, checked ones included.
			throw rethrowUnchecked(th);
		}
	}
	
	private static Field resolveField(long l) {
		Object result = null;
		
		int idx = decodeLong0(l);
		result = pool[idx];
	
		if(result instanceof String) {
			String data = decodedStrings[idx];
	
			// The text has three parts split by char 8: owner key in base 36, field name,
			// field-type key in base 36; for example "abc", "name", "xyz" gives owner key 13368
			// (10*1296+11*36+12).
			int x0 = data.indexOf(8); // clazz
			Class clazz = resolveClass(Long.parseLong(data.substring(0, x0), 36));
	
			int x1 = data.indexOf(8, ++x0); // field name
			String key = data.substring(x0, x1);
	
			Class signature = resolveClass(Long.parseLong(data.substring(++x1), 36)); // field type
	
			Field field = null;
			Class currClass = clazz;
	
			// Each round checks the declared fields, then the interfaces in depth, then moves to
			// the superclass, and it stops only after checking a class named java.lang.Object.
			while(true) {
				field = findDeclaredField(currClass, key, signature);
	
				if(field != null) {
					pool[idx] = field;
					return field;
				}
				else {
					Class[] interfaces = currClass.getInterfaces();
					if(interfaces != null) {
						for(int i = 0; i < interfaces.length; ++i) {
							field = findFieldDeep(interfaces[i], key, signature);
	
							if(field != null) {
								pool[idx] = field;
								return field;
							}
						}
					}
				}
	
				if(currClass.getName().equals("java.lang.Object")) {
					break;
				}
				else {
					if((currClass = currClass.getSuperclass()) == null) {
						// When there is no superclass, the walk continues from the class resolved
						// from a fixed key.
						currClass = resolveClass(277866075900399L);
					}
				}
			}
	
			// No match anywhere raises a RuntimeException that names the owner, the type and the
			// field.
			StringBuffer err = new StringBuffer();
			err.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(signature.getName()).append(' ').append(key);
			throw new RuntimeException(err.toString());
		}
	
		return (Field)result;
	}

	private static void init() {
		// Slot 1 starts out resolved, because its decodedStrings entry is set, so decodeLong0
		// returns at once and resolveClass returns the stored Class.
		pool[0] = "";
		pool[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		pool[2] = "";
		pool[3] = "";
		pool[4] = "";
	}

	public @UnmodifiableView List<Project> getEntries() {
		// Returns the backing list itself, so it reflects later adds, removes and clears.
		return entries;
	}

	@Override
	public void autoSync() {
		try {
			// The superclass sync runs first; entries are cleared only when isEnabled then returns
			// true.
			super.autoSync();
	
			if(isEnabled()) {
				entries.clear();
			}
		}
		catch(HookException e) {
			throw unwrapException(e);
		}
	}

	/**
	 * Ignores text input; entries change only through the entry methods and fromJson.
	 */
	@Override
	public void setText(String text) {
	}
	
	private static Method resolveMethod(long key) {
		int idx = decodeLong0(key);
		Object cached = pool[idx];
		if(cached instanceof String) {
			String data = decodedStrings[idx];
			int i;
			// The text holds an owner key, the method name, then type keys in base 36, each ending
			// with char 8.
			int start = data.indexOf(8);
			Class owner = resolveClass(Long.parseLong(data.substring(0, start), 36));
			int nameEnd = data.indexOf(8, ++start);
			String name = data.substring(start, nameEnd);
			int parts = -1;
			int pos = nameEnd;
			// Counts the separators after the name; for "owner\bname\bA\bB\b" that gives two
			// parts, one parameter A and return type B.
			do {
				++parts;
				++pos;
			} while((pos = data.indexOf(8, pos)) > -1);
			// the last type in the list is the return type, the rest are parameter types
			Class[] paramTypes = new Class[parts - 1];
			Class returnType = null;
			int next = nameEnd + 1;
	
			for(i = 0; i < parts; ++i) {
				int end = data.indexOf(8, next);
				// Reassigned for every part, so after the loop it holds the last key, the return
				// type.
				returnType = resolveClass(Long.parseLong(data.substring(next, end), 36));
				if(i < paramTypes.length) {
					paramTypes[i] = returnType;
				}
				next = end + 1;
			}
	
			Class current = owner;
	
			Method method;
			// The first pass checks declared methods up the superclass chain; a missing superclass
			// resolves the fixed-key class and ends the pass.
			do {
				method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
				if(method != null) {
					pool[idx] = method;
					return method;
				}
				if(current.getName().equals("java.lang.Object")) {
					break;
				}
				if((current = current.getSuperclass()) == null) {
					current = resolveClass(277866075900399L);
					break;
				}
			} while(true);
	
			current = owner;
	
			// The second pass checks the interfaces of each class in the chain, in depth, and does
			// not stop at a missing superclass but continues from the fixed-key class.
			do {
				Class[] interfaces;
				if((interfaces = current.getInterfaces()) != null) {
					for(int j = 0; j < interfaces.length; ++j) {
						if((method = findMethodDeep(interfaces[j], name, returnType, paramTypes.length, paramTypes)) != null) {
							pool[idx] = method;
							return method;
						}
					}
				}
				if(current.getName().equals("java.lang.Object")) {
					break;
				}
				if((current = current.getSuperclass()) == null) {
					current = resolveClass(277866075900399L);
				}
			} while(true);
	
			StringBuffer err = new StringBuffer();
			// The message lists the owner, the return type, the name and the parameter types,
			// separated by commas.
			err.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
	
			for(i = 0; i < paramTypes.length; ++i) {
				err.append(paramTypes[i].getName());
				if(i + 1 < paramTypes.length) {
					err.append(", ");
				}
			}
	
			err.append(')');
			throw new RuntimeException(err.toString());
		}
		else {
			return (Method)cached;
		}
	}
	
	/**
	 * Returns the first declared field with the same name and an identical type, in
	 * getDeclaredFields order, or null.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		int i = 0;
	
		for(int n = fields.length; i < n; ++i) {
			Field field;
			if((field = fields[i]).getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
	
		return null;
	}

	@Override
	public EntryList2 asSelf() {
		// A new item with no parent object and the same path; the entries are not carried over.
		return new EntryList2(null, getPath());
	}

	@Override
	public boolean fromJson(JsonObject json) {
		try {
			// The path property must be present, and it is compared without regard to case; on a
			// mismatch the method returns false and leaves the entries untouched.
			if(!json.get(key3(4264, 340012617917315L)).getAsString().equalsIgnoreCase(getPath())) {
				return false;
			}
	
			// Cleared only after the path matches, so a rejected object keeps the current list.
			entries.clear();
	
			if(json.has(key4(4265, 340012617917315L))) {
				for(JsonElement e : json.getAsJsonArray(key5(4266, 340012617917315L))) {
					// Each array element must be a JSON object, which the Project constructor
					// reads.
					Project proj = new Project(e.getAsJsonObject());
					entries.add(proj);
				}
			}
	
			if(json.has(key6(4267, 340012617917315L))) {
				// Runs after the entries are loaded, so the title is looked up in the new list; an
				// unknown title passes null to storeValue.
				storeValue(findEntry(json.get(key7(4268, 340012617917315L)).getAsString()));
			}
		}
		catch(HookException e) {
			throw unwrapException(e);
		}
	
		return true;
	}

	public EntryList2(Object superClass, String path) {
		// Passes a null third argument to the superclass.
		super(superClass, path, null);
	}

	/**
	 * finds an entry by title, ignoring case
	 * @param name the entry title
	 * @return the entry, null if none found
	 */
	@Nullable
	public Project findEntry(String name) {
		// Returns the first match in list order; a null name never matches, since
		// equalsIgnoreCase(null) is false.
		for(Project p : entries) {
			try {
				if(p.getTitle().equalsIgnoreCase(name)) {
					return p;
				}
			}
			catch(HookException e) {
				throw unwrapException(e);
			}
		}
	
		return null;
	}

	/**
	 * removes an entry
	 * @param p the entry to remove
	 */
	public void removeEntry(Project p) {
		// Removes the first equal occurrence; setChange runs even when nothing was removed.
		entries.remove(p);
		setChange();
	}

	/**
	 * A method matches on name, an identical return type, the parameter count and each parameter
	 * type; a zero count matches any no-argument method of that name and return type.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		int i = 0;
	
		for(int n = methods.length; i < n; ++i) {
			Method method;
			if((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
				Class[] params;
				if((params = method.getParameterTypes()).length == paramCount) {
					int j = 0;
	
					for(int m = paramCount; j < m; ++j) {
						if(params[j] != paramTypes[j]) {
							break;
						}
					}
	
					// j reaches paramCount only when no parameter broke the loop.
					if(j >= paramCount) {
						return method;
					}
				}
			}
		}
	
		return null;
	}
	
	// the first character of the call site name selects the kind of handle to look up
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Method method = null;
		Field field = null;
	
		try {
			MethodHandle handle;
			// Codes 113, 206, 207 and 233 pick a field getter, setter, static getter or static
			// setter; for methods, 240 picks virtual, 199 picks static, and any other code picks
			// findSpecial with owner as the caller.
			if(kind == 113 || kind == 206 || kind == 207 || kind == 233) {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
	
				if(kind == 113) {
					handle = lookup.findGetter(owner, fieldName, fieldType);
				}
				else if(kind == 206) {
					handle = lookup.findSetter(owner, fieldName, fieldType);
				}
				else if(kind == 207) {
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				}
				else {
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			}
			else {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(kind == 240) {
					handle = lookup.findVirtual(owner, methodName, methodType);
				}
				else if(kind == 199) {
					handle = lookup.findStatic(owner, methodName, methodType);
				}
				else {
					handle = lookup.findSpecial(owner, methodName, methodType, owner);
				}
			}
	
			// Adds an ignored long at the last call-site position to take the key; for a site type
			// (Object,long)String the count is 2, so it goes at index 1.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
			return handle;
		}
		catch(Exception e) {
			StringBuilder err = new StringBuilder();
			// Names the resolved field or method when one was found before the failure.
			err.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(err.toString());
		}
	}
	
	// searches the class and, recursively, its interfaces for a method
	private static Method findMethodDeep(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method;
		// Same search order as findFieldDeep: declared methods first, then each interface in
		// depth.
		if((method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
			return method;
		}
		else {
			Class[] interfaces = owner.getInterfaces();
			if(interfaces != null) {
				for(int i = 0; i < interfaces.length; ++i) {
					if((method = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
						return method;
					}
				}
			}
	
			return null;
		}
	}
	
	/**
	 * Because T erases to Throwable, checked throwables leave without being declared; the method
	 * never returns, and its return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
		throw (T) th;
	}

	/**
	 * Uses cell 0: on first use it gets the bootstrap handle, links a site of type
	 * (int,long)String, and stores either the site or the LinkageError.
	 */
	private static String key0(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(0);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(0, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(0, null, err); }
	    }

	    MethodHandle handle;
	    // Linkage.pass rethrows whatever get throws, unchanged.
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    // invokeExact needs these exact static types: int and long in, String out, which is
	    // stringType.
	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Caches in cell 1 the handle used by every keyN helper; reflective failures become the
	 * matching LinkageError through failure.
	 */
	private static MethodHandle bootstrapHandle0()
	{
	    Linkage link = Linkage.cells.get(1);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = MethodHandles.lookup()
	                .findStatic(EntryList2.class, "", lookupType());

	            link = Linkage.keep(1, boot, null);
	        }
	        catch(ReflectiveOperationException err) { link = Linkage.keep(1, null, Linkage.failure(err)); }
	        catch(LinkageError err) { link = Linkage.keep(1, null, err); }
	    }

	    return (MethodHandle)link.get();
	}

	private static MethodType lookupType()
	{
	    // Bootstrap shape (Lookup, String, MethodType) returning CallSite, the same as bootstrap's
	    // parameter list.
	    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType stringType()
	{
	    // The call-site type that every keyN helper links and invokes with.
	    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
	}

	/**
	 * Same linking steps as key0, stored in cell 2.
	 */
	private static String key1(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(2);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(2, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(2, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Same linking steps as key0, stored in cell 3.
	 */
	private static String key2(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(3);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(3, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(3, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Caches in cell 4 the handle that bootstrap uses as the first target of each call site.
	 */
	private static MethodHandle require1()
	{
	    Linkage link = Linkage.cells.get(4);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = MethodHandles.lookup()
	                .findStatic(EntryList2.class, "", invokerType());

	            link = Linkage.keep(4, boot, null);
	        }
	        catch(ReflectiveOperationException err) { link = Linkage.keep(4, null, Linkage.failure(err)); }
	        catch(LinkageError err) { link = Linkage.keep(4, null, err); }
	    }

	    return (MethodHandle)link.get();
	}

	private static MethodType invokerType()
	{
	    // Same shape as linkAndInvoke's parameter list and Object return.
	    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	}

	/**
	 * Same linking steps as key0, stored in cell 5.
	 */
	private static String key3(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(5);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(5, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(5, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Same linking steps as key0, stored in cell 6.
	 */
	private static String key4(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(6);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(6, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(6, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Same linking steps as key0, stored in cell 7.
	 */
	private static String key5(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(7);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(7, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(7, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Same linking steps as key0, stored in cell 8.
	 */
	private static String key6(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(8);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(8, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(8, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * Same linking steps as key0, stored in cell 9.
	 */
	private static String key7(int idx, long l)
	{
	    Linkage link = Linkage.cells.get(9);
	    if(link == null)
	    {
	        try
	        {
	            MethodHandle boot = bootstrapHandle0();
	            MethodHandles.Lookup lookup = MethodHandles.lookup();

	            CallSite site = (CallSite)Linkage.site(boot, lookup, "", stringType());

	            link = Linkage.keep(9, site, null);
	        }
	        catch(LinkageError err) { link = Linkage.keep(9, null, err); }
	    }

	    MethodHandle handle;
	    try { handle = ((CallSite)link.get()).getTarget(); }
	    catch(Throwable th) { throw Linkage.pass(th); }

	    try { return (String)handle.invokeExact(idx, l); }
	    catch(Throwable th) { throw Linkage.pass(th); }
	}

	/**
	 * A write-once result holding either a linked value or the LinkageError raised while linking
	 * it.
	 */
	private static final class Linkage
	{
	    /**
	     * Ten fixed slots: 0, 2, 3 and 5 to 9 hold call sites for the keyN helpers, and 1 and 4
	     * hold handles.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

	    final Object value;
	    final LinkageError error;

	    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

	    static Linkage keep(int idx, Object value, LinkageError error)
	    {
	        // compareAndSet keeps the first stored result, so a thread that loses the race gets
	        // the winner's cell and all callers see one outcome.
	        cells.compareAndSet(idx, null, new Linkage(value, error));
	        return cells.get(idx);
	    }

	    Object get()
	    {
	        if(error != null) throw error;
	        return value;
	    }

	    /**
	     * Checks that the bootstrap result is a CallSite whose target type equals args[2]; Errors
	     * pass through, and any other throwable becomes a BootstrapMethodError.
	     */
	    static Object site(MethodHandle boot, Object... args)
	    {
	        try
	        {
	            Object site = boot.invokeWithArguments(args);
	            if(!(site instanceof CallSite)) throw new ClassCastException();
	            if(!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
	            return site;
	        }
	        catch(Error e) { throw e; }
	        catch(Throwable t) { throw new BootstrapMethodError(t); }
	    }

	    static Object constant(MethodHandle boot, Object... args)
	    {
	        try
	        {
	            // Requires at least two parameters with a Lookup first; the result is passed
	            // through identity on args[2], which must be a Class.
	            if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
	                throw new BootstrapMethodError();
	            Object value = boot.invokeWithArguments(args);
	            return MethodHandles.identity((Class<?>)args[2]).invoke(value);
	        }
	        catch(Error e) { throw e; }
	        catch(Throwable t) { throw new BootstrapMethodError(t); }
	    }

	    static LinkageError failure(ReflectiveOperationException e)
	    {
	        // A LinkageError cause is returned as is; otherwise the exception type picks
	        // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
	        // IncompatibleClassChangeError as the default.
	        if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
	        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
	        if(e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
	        if(e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
	        if(e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
	        err.initCause(e.getCause() == null ? e : e.getCause());
	        return err;
	    }

	    /**
	     * Rethrows any throwable without declaring it, the same way rethrowUnchecked does.
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
	    {
	        throw (T)t;
	    }
	}
}
