/*
 * Holds one named entry in the ENEMY category (a name, an alias and an enabled flag) and converts
 * it to and from a Gson JsonObject. The JSON keys are not literals: each comes from a stringSite
 * method that lazily links a call site through LinkageCells. The first call on a site runs
 * invokeLinked, which resolves a reflected member from an encoded long key and then rebinds the
 * site to that member. Encoded entries live in the shared static arrays valueCache and nameCache.
 * decodeEntry turns an entry into text, and resolveClass, resolveField and resolveMethod replace
 * the entry with the loaded Class, Field or Method, so later lookups of that entry return the
 * cached object.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every instance is created in SettingCategory.ENEMY; the category is not a constructor parameter.
 */
public class Setting2 extends Setting
{
	
	/**
	 * Fixed at construction with no setter; read through getName2 and resolveName.
	 */
	private String name;
	/**
	 * Replaceable through setAlias; resolveName returns it instead of name while the selectedOnly
	 * flag is on.
	 */
	private String alias;
	/**
	 * After construction it changes only through setEnabled, so every change is followed by a feed
	 * refresh.
	 */
	private boolean enabled;

	/**
	 * Per-entry slots indexed by decodeEntry. A String means the entry has not been resolved yet;
	 * after resolution the slot holds the Class, Field or Method itself. There are five slots, so
	 * every key's index must be below 5.
	 */
	private static final Object[] valueCache = new Object[5];
    /**
     * Decoded text of each entry, filled lazily by decodeEntry. A non-null slot means decoding is
     * done and is never repeated.
     */
    private static final String[] nameCache = new String[5];
	
	/**
	 * Stores the values as given. A null name or alias is accepted here, and addProperty writes it
	 * as JSON null, which ofJson then reads back as an empty string.
	 */
	public Setting2(String s, String s1, boolean flag)
	{
		super(app.linkage.SettingCategory.ENEMY);
		java.lang.String s2 = s;
		name = s2;
		java.lang.String s3 = s1;
		alias = s3;
		boolean flag1 = flag;
		enabled = flag1;
		
	}

	/**
	 * The two-argument form starts disabled, whereas ofJson defaults a missing enabled key to
	 * true.
	 */
	public Setting2(String s, String s1)
	{
		this(s, s1, false);
	}

	public void setAlias(String s)
	{
		String s1 = s;
		alias = s1;
		
	}

	public String getAlias()
	{
		return alias;
	}

	public String getName2() {
		return name;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * Reads the global selectedOnly value on every call, so the result can change without touching
	 * this object: true gives the alias, false gives the name. AppController.current must be
	 * non-null here.
	 */
	public String resolveName(){
		// A HookException leaves as the same object, because wrapException returns its argument
		// unchanged.
		try{
			return app.linkage.AppController.current.getEventBus().selectedOnly.getValue() ? getAlias() : name;
		}catch(HookException m){throw wrapException(m);}
	}

	/**
	 * Any call, even with the current value, triggers a refresh of the app feed, and the field is
	 * written before the refresh call.
	 */
	public void setEnabled(boolean flag)
	{
		boolean flag1 = flag;
		enabled = flag1;
		app.linkage.AppController.current.getFeed().refresh();

		
	}

	/**
	 * Writes three properties whose keys come from stringSite0 to stringSite2. The three calls
	 * share one long key and differ only in the index argument.
	 */
	public JsonObject toJson()
	{
		JsonObject jsonobject = new JsonObject();


        // The first call of each stringSite links its call site; later calls reuse the CallSite
        // cached in LinkageCells.
        jsonobject.addProperty(stringSite0(2670,320108118117352L), name);
		jsonobject.addProperty(stringSite1(2671,320108118117352L), alias);
        jsonobject.addProperty(stringSite2(2672,320108118117352L), Boolean.valueOf(enabled));
        return jsonobject;
	}

	/**
	 * Missing or JSON-null keys keep the defaults of empty name, empty alias and enabled true, so
	 * an empty object yields an enabled entry with empty strings.
	 */
	public static Setting2 ofJson(JsonObject jsonobject)
	{
		java.lang.String s = "";
		java.lang.String s1 = "";
		boolean flag = true;
		// Each key is fetched three times (presence, null check, value), and each fetch goes
		// through its own string site, so one property costs three site calls.
		try{if(jsonobject.get(stringSite3(2661,320108118117352L)) != null && !jsonobject.get(stringSite4(2662,320108118117352L)).isJsonNull())
			s = jsonobject.get(stringSite5(2663,320108118117352L)).getAsString();
		if(jsonobject.get(stringSite6(2664,320108118117352L)) != null && !jsonobject.get(stringSite7(2665,320108118117352L)).isJsonNull())
            s1 = jsonobject.get(stringSite8(2666,320108118117352L)).getAsString();
        if(jsonobject.get(stringSite9(2667,320108118117352L)) != null && !jsonobject.get(stringSite10(2668,320108118117352L)).isJsonNull())
            flag = jsonobject.get(stringSite11(2669,320108118117352L)).getAsBoolean();
		}catch(HookException m){throw wrapException(m);}
		return new Setting2(s, s1, flag);
		
	}
	/**
	 * Called once from the static block below, which follows the array declarations so both arrays
	 * already exist. String slots mark entries still to be decoded and resolved. Slot 1 is preset
	 * to int.class with its name already filled, so decodeEntry and resolveClass return it with no
	 * decoding or class loading.
	 */
	private static void initTables() {
		valueCache[3]="";
		valueCache[4]="";
		valueCache[2]="";
		valueCache[1]=int.class;
        nameCache[1]="java/lang/Integer";
        valueCache[0]="";
    }

	static{initTables();}

	/**
	 * Returns its argument unchanged; callers throw the result, so the original exception
	 * propagates as it is.
	 */
	private static HookException wrapException(HookException e) {
		return e;
    }

	/**
	 * Signature of the handler behind each linked site before its first resolution: lookup, the
	 * site itself, site name, site type and the collected call arguments. This is the shape
	 * invokeLinked has.
	 */
	private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class,
            String.class, MethodType.class, Object[].class});
    }
	/**
	 * Looks the handler up and stores it, or the LinkageError from a failed lookup, in slot 13.
	 * Reflective failures are converted by LinkageCells.failure. A stored error is thrown again on
	 * every later call through LinkageCell.get.
	 */
	private static MethodHandle invokeBootstrapHandle() {
        LinkageCells.LinkageCell cell = LinkageCells.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(13, MethodHandles.lookup().findStatic(Setting2.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCells.keep(13, null, LinkageCells.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCells.keep(13, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }
	/**
	 * Type of every string site: an int index and a long key in, a String out. invokeExact in the
	 * stringSite methods depends on exactly this shape.
	 */
	private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }
	/**
	 * Bootstrap signature (lookup, name, type) returning a CallSite, the shape linkSite has.
	 */
	private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
	/**
	 * Same caching scheme as invokeBootstrapHandle, using slot 1.
	 */
	private static MethodHandle bootstrapHandle() {
        LinkageCells.LinkageCell cell = LinkageCells.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(1, MethodHandles.lookup().findStatic(Setting2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCells.keep(1, null, LinkageCells.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCells.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }
	/**
	 * Builds a MutableCallSite whose first target routes into the invoke handler, with lk, the
	 * site, name and type bound in front and all call arguments collected into one Object[]. For
	 * the (int,long)String type, a call (7, key) reaches the handler as (lk, site, name, type, [7,
	 * key]). explicitCastArguments adapts the handler's Object result back to String so the target
	 * fits the site type.
	 */
	private static CallSite linkSite(MethodHandles.Lookup lk, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = invokeBootstrapHandle();
            Object[] params = new Object[]{lk, callSite, name, type};
            // Collects exactly as many trailing arguments as the site type declares, so the arity
            // is fixed by that type.
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, params);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callSite;
        } catch (Exception e) {
            // Any failure surfaces as a RuntimeException naming the site name and type, with the
            // cause kept.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

	/**
	 * Runs on the first call of a site. It resolves the real member from the key, which must be
	 * the last argument and a Long. It rebinds the site so later calls go straight to the member,
	 * then finishes the current call by spreading args into the resolved handle.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lk, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle target = findHandle(lk, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // Rebinding happens before invoking, so a throw from the member still leaves the site
            // linked.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Rethrows any Throwable, checked ones included, without wrapping.
            throw rethrowUnchecked(t);
        }
    }
	/**
	 * The first character of name picks the handle kind. '$', 'í', 'Ê' and 'Ý' give a field's
	 * instance getter, instance setter, static getter and static setter. 'Ë' gives a virtual
	 * method, 'ß' a static method, and any other character a special invocation with refc as the
	 * caller class.
	 */
	private static MethodHandle findHandle(MethodHandles.Lookup lk, MutableCallSite callSite, String name, MethodType type, long bits) {
        MethodHandle target = null;
        java.lang.reflect.Field field = null;
        java.lang.reflect.Method method = null;
        Class<?> refc = null;
        String mname = "";
        MethodType mtype = null;
        Class<?> fieldType = null;
        char kind = name.charAt(0);
        try {
            if (kind == '$' || kind == 'í' || kind == 'Ê' || kind == 'Ý') {
                field = resolveField(bits);
                refc = field.getDeclaringClass();
                mname = field.getName();
                fieldType = field.getType();
                if (kind == '$') {
                    target = lk.findGetter(refc, mname, fieldType);
                } else if (kind == 'í') {
                    target = lk.findSetter(refc, mname, fieldType);
                } else if (kind == 'Ê') {
                    target = lk.findStaticGetter(refc, mname, fieldType);
                } else {
                    target = lk.findStaticSetter(refc, mname, fieldType);
                }
            } else {
                method = resolveMethod(bits);
                refc = method.getDeclaringClass();
                mname = method.getName();
                mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Ë') {
                    target = lk.findVirtual(refc, mname, mtype);
                } else if (kind == 'ß') {
                    target = lk.findStatic(refc, mname, mtype);
                } else {
                    target = lk.findSpecial(refc, mname, mtype, refc);
                }
            }

            // Inserts an ignored long parameter at the site type's last position so the handle
            // accepts the trailing key. For example, a static (int)String method becomes
            // (int,long)String.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            return target;
        } catch (Exception e) {
            // Failures become a RuntimeException naming the exception class, the member if it was
            // already found, and the cause text; the cause object itself is not attached.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass()
                    .getName());
            sb.append(" : ");
            if (field != null) {
                sb.append(field.toString());
            } else if (method != null) {
                sb.append(method.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

	/**
	 * The generic cast lets a checked Throwable leave a method that declares none. The
	 * RuntimeException return type only exists so callers can write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

	/**
	 * Decodes the entry, loads the class by its decoded name the first time, and caches the Class
	 * in valueCache so later calls skip Class.forName. A load failure becomes a RuntimeException
	 * carrying only the exception text.
	 */
	private static Class resolveClass(long bits) {
        Object v;
        int i = decodeEntry((bits));
        v = valueCache[i];
        try {
            if (v instanceof String) {
                char[] chars = nameCache[i].toCharArray();
                Class ret = Class.forName(String.copyValueOf(chars));
                valueCache[i] = ret;
                return ret;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) v;
    }
	// Unmasks the entry whose index sits in the top bits of the key and caches the plain text.
	private static int decodeEntry(long bits) {
        // The index is everything above bit 45, and it must stay below the five cache slots.
        int i = (int) ((bits >>> 46));
        if (nameCache[i] != null) {
            return i;
        }

        Object v = valueCache[i];

        if (!(v instanceof String)) {
            return i;
        }

        int k = 0;
        switch ((int) ((bits >>> 42) & 63)) {
            case 0:
                k = 53;
                break;
            case 1:
                k = 0;
                break;
            case 2:
                k = 57;
                break;
            case 3:
                k = 19;
                break;
            case 4:
                k = 31;
                break;
            case 5:
                k = 50;
                break;
            case 6:
                k = 54;
                break;
            case 7:
                k = 61;
                break;
            case 8:
                k = 17;
                break;
            case 9:
                k = 47;
                break;
            case 10:
                k = 21;
                break;
            case 11:
                k = 44;
                break;
            case 12:
                k = 30;
                break;
            case 13:
                k = 27;
                break;
            case 14:
                k = 42;
                break;
            case 15:
                k = 62;
                break;
            case 16:
                k = 18;
                break;
            case 17:
                k = 1;
                break;
            case 18:
                k = 14;
                break;
            case 19:
                k = 49;
                break;
            case 20:
                k = 46;
                break;
            case 21:
                k = 36;
                break;
            case 22:
                k = 10;
                break;
            case 23:
                k = 24;
                break;
            case 24:
                k = 11;
                break;
            case 25:
                k = 38;
                break;
            case 26:
                k = 58;
                break;
            case 27:
                k = 23;
                break;
            case 28:
                k = 63;
                break;
            case 29:
                k = 52;
                break;
            case 30:
                k = 3;
                break;
            case 31:
                k = 20;
                break;
            case 32:
                k = 51;
                break;
            case 33:
                k = 37;
                break;
            case 34:
                k = 16;
                break;
            case 35:
                k = 25;
                break;
            case 36:
                k = 40;
                break;
            case 37:
                k = 8;
                break;
            case 38:
                k = 39;
                break;
            case 39:
                k = 32;
                break;
            case 40:
                k = 59;
                break;
            case 41:
                k = 2;
                break;
            case 42:
                k = 56;
                break;
            case 43:
                k = 15;
                break;
            case 44:
                k = 7;
                break;
            case 45:
                k = 9;
                break;
            case 46:
                k = 35;
                break;
            case 47:
                k = 5;
                break;
            case 48:
                k = 45;
                break;
            case 49:
                k = 55;
                break;
            case 50:
                k = 48;
                break;
            case 51:
                k = 33;
                break;
            case 52:
                k = 6;
                break;
            case 53:
                k = 34;
                break;
            case 54:
                k = 41;
                break;
            case 55:
                k = 29;
                break;
            case 56:
                k = 4;
                break;
            case 57:
                k = 28;
                break;
            case 58:
                k = 26;
                break;
            case 59:
                k = 60;
                break;
            case 60:
                k = 43;
                break;
            case 61:
                k = 13;
                break;
            case 62:
                k = 22;
                break;
            default:
                k = 12;
                break;
        }
        int[] kk = new int[6];
        for (int m = 0; m < 6; m++) {
            int n = (int) ((bits >>> (7 * (5 - m) & 63)) & 127) - k;
            if (n < 0) {
                n = n + 128;
            }
            kk[m] = n;
        }

        char[] chars = ((String) v).toCharArray();
        // Characters are XORed with the six key values in turn. A zero key value stops the loop
        // and leaves the remaining characters as stored.
        for (int m = 0; m < chars.length; m++) {
            int n = kk[m % kk.length];
            if (n == 0) {
                break;
            }
            chars[m] = (char) (chars[m] ^ n);
        }

        // Storing the text marks the entry decoded; valueCache still holds the String until a
        // resolver replaces it.
        nameCache[i] = new String(chars);
        return i;
    }
	/**
	 * Searches the class's own fields, then each interface depth-first in declaration order.
	 * Superclasses are not searched here; resolveField walks them itself.
	 */
	private static Field findField(Class c, String mname, Class type) {
        Field f = findDeclaredField(c, mname, type);
        if (f != null) {
            return f;
        }
        Class[] ss = c.getInterfaces();
        if (ss != null) {
            for (int m = 0; m < ss.length; m++) {
                f = findField(ss[m], mname, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

	/**
	 * Same depth-first search as findField, applied to methods.
	 */
	private static Method findMethod(Class c, String mname, Class mtype, int pl, Class[] types) {
        Method m = findDeclaredMethod(c, mname, mtype, pl, types);
        if (m != null) {
            return m;
        }
        Class[] ss = c.getInterfaces();
        if (ss != null) {
            for (int i = 0; i < ss.length; i++) {
                m = findMethod(ss[i], mname, mtype, pl, types);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

	/**
	 * Matches the name and the exact field type by identity, so a subtype or a boxed type does not
	 * match. Returns the first match in getDeclaredFields order.
	 */
	private static Field findDeclaredField(Class clas, String mname, Class type) {
        java.lang.reflect.Field[] fields = clas.getDeclaredFields();
        for (java.lang.reflect.Field f : fields) {
            if (f.getName().equals(mname) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

	/**
	 * A method matches when its name, exact return type, parameter count pl and every parameter
	 * class agree; types must hold at least pl elements. getDeclaredMethods lists only this
	 * class's own methods, so inherited ones are not seen here.
	 */
	private static Method findDeclaredMethod(Class clas, String mname, Class mtype, int pl, Class[] types) {
        java.lang.reflect.Method[] meths = clas.getDeclaredMethods();
        for (java.lang.reflect.Method m : meths) {
            if (m.getName().equals(mname) && m.getReturnType() == mtype) {
                Class[] classes = m.getParameterTypes();
                if (classes.length == pl) {
                	int m1=0;
                    while (true) {
                        if (m1 >= pl) {
                            return m;
                        }
                        if (classes[m1] != types[m1]) {
                            break;
                        }
                        m1++;
                    }
                }
            }
        }
        return null;
    }

	// Entry layout: owner class key, field name and field type key, separated by '\b'.
	private static Field resolveField(long bits){
		String sname = null;
		int i = decodeEntry((bits));
		Object v = valueCache[i];
		if(v instanceof String){
			String s = nameCache[i];
			int m = s.indexOf('\b');
			// Class keys are base-36 numbers that are themselves full keys, so resolving a field
			// recursively decodes other entries; for example, segment "z" parses to 35.
			Class cl = resolveClass(Long.parseLong(s.substring(0, m), 36));
			m++;
			int n = s.indexOf('\b', m);
			java.lang.String type = s.substring(m, n);
			n++;
			Class cz = resolveClass(Long.parseLong(s.substring(n), 36));
			java.lang.Class cw = cl;
			do{
				Field f = findDeclaredField(cw, type, cz);
				if(f != null){
					valueCache[i]=f;
					return f;
				}
				Class[] types = cw.getInterfaces();
				if(types != null){
					for(int q = 0; q < types.length; q++){
						Field f1 = findField(types[q], type, cz);
						if(f1 != null){
							valueCache[i]=f1;
							return f1;
						}
					}
				}
				// The walk ends at Object. A null superclass, as for an interface, is replaced by
				// the class resolved from a fixed key, and the walk goes on from that class.
				if(cw.getName().equals("java.lang.Object")){
					break;
				}
				cw = cw.getSuperclass();
				if(cw == null){
					cw = resolveClass(218490917960871L);
				}
			}while(true);
			// Reached only when the walk ends without a match; the message lists the owner, the
			// field type and the name.
			sname = (new StringBuffer()).append("NoSuchFieldException in ").append(cl.getName()).append(' ').append(cz.getName()).append(' ').append(type).toString();
			throw new RuntimeException(sname);
		}else{
			return (Field)v;
		}
	}
	
	// Entry layout: owner class key, method name, parameter type keys and return type key, separated by '\b'.
	private static Method resolveMethod(long bits) {
        String sname = null;
        int i = decodeEntry((bits));
        Object v = valueCache[i];
        if (v instanceof String) {
            String s = nameCache[i];
			int m = s.indexOf('\b');
            Class cl = resolveClass(Long.parseLong(s.substring(0, m), 36));
            m++;
            int n = s.indexOf('\b', m);
            java.lang.String mname = s.substring(m, n);


            int count = -1;
			m=n;
            do {
                ++count;
                m++;
            } while ((m = s.indexOf('\b', m)) > -1);

            int pc = count - 1;
            Class[] parms = new Class[pc];
			m=n+1;
            Class rtype = null;
            // Each key is resolved in turn, and rtype ends holding the last one, the return type.
            for (int p = 0; p < count; p++) {
                n = s.indexOf('\b', m);
                rtype = resolveClass(Long.parseLong(
                        s.substring(m, n), 36));
                if (p < pc) {
                    parms[p] = rtype;
                }
                m = n + 1;
            }

            // First pass: declared methods of the owner and of each superclass up to Object, so a
            // class declaration wins over any interface declaration.
            Class cw = cl;
            do {
                Method method = null;
                method = findDeclaredMethod(cw, mname, rtype, pc,
                        parms);
                if (method != null) {
                    valueCache[i] = method;
                    return method;
                }

                if (cw.getName().equals("java.lang.Object")) {
                    break;
                }
                cw = cw.getSuperclass();
                // When a class has no superclass, the fixed-key class is resolved and this pass
                // ends.
                if (cw == null) {
                    resolveClass(218490917960871L);
                    break;
                }
            } while (true);

            // Second pass: the interfaces of each class in the same chain, searched depth-first
            // through findMethod.
            cw = cl;
            do {
                Class[] types = cw.getInterfaces();
                if (types != null) {
                    for (int q = 0; q < types.length; q++) {
                        Method method = findMethod(types[q], mname, rtype,
                                pc, parms);
                        if (method != null) {
                            valueCache[i] = method;
                            return method;
                        }
                    }
                }

                if (cw.getName().equals("java.lang.Object")) {
                    break;
                }
                cw = cw.getSuperclass();
                if (cw == null) {
                    cw = resolveClass(218490917960871L);
                }
            } while (true);

            // The message names the owner, the return type, the method name and the parameter
            // types in order.
            sname = new StringBuffer().append("NoSuchMethodException in ")
                    .append(cl.getName()).append(' ')
                    .append(rtype.getName()).append(' ')
                    .append(mname).append('(').toString();
            for (int z = 0; z < pc;) {
                sname = sname + parms[z].getName();
                if (++z < pc) {
                    sname = sname + ", ";
                }
            }
            sname = sname + ')';
            throw new RuntimeException(sname);
        } else {
            return (Method) v;
        }
    }

    /**
     * Process-wide one-time linking slots: 0 and 2 to 12 hold the string sites, 1 the bootstrap
     * handle and 13 the invoke handler. Each slot stores either a value or the LinkageError from
     * linking it.
     */
    private static final class LinkageCells {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);

        /**
         * compareAndSet keeps the first cell stored. A thread that loses a race gets the winner's
         * cell back, so all callers see one value or one error per slot.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * Checks that the bootstrap takes at least two arguments with a Lookup first, invokes it,
         * and casts the result through an identity handle for the Class in args[2]. Errors pass
         * through unchanged; anything else becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, falling back to
         * IncompatibleClassChangeError, and returns a LinkageError cause as it is. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Accepts only a CallSite whose target type equals the MethodType in args[2]. Otherwise a
         * ClassCastException or WrongMethodTypeException is raised and wrapped in
         * BootstrapMethodError, as is any other non-Error failure.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Pairs a result with a failure. get rethrows the stored error on every call instead of
         * retrying the link.
         */
        static final class LinkageCell {
            final Object value;
            final LinkageError error;

            LinkageCell(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }

        }

    }

    /**
     * Links its call site once through site and slot 0, then calls the site's current target with
     * the index and the key. invokeExact needs the target type to be exactly (int,long)String,
     * which site has checked. Any failure, linking errors included, is rethrown unwrapped.
     */
    private static String stringSite0(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(0, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(0, null, e);
            }
        }
        try {
            // The target is read on each call, so once invokeLinked rebinds the MutableCallSite,
            // the resolved member is called directly.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Same as stringSite0 but uses slot 2; each of stringSite1 to stringSite11 uses the slot one
     * above its number.
     */
    private static String stringSite1(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(2, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Third toJson key, slot 3.
     */
    private static String stringSite2(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(3, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * First ofJson site, used for the presence check of the first key; slot 4.
     */
    private static String stringSite3(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(4, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Null check of the first key, slot 5.
     */
    private static String stringSite4(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(5, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Value read of the first key, slot 6.
     */
    private static String stringSite5(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(6, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Presence check of the second key, slot 7.
     */
    private static String stringSite6(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(7, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Null check of the second key, slot 8.
     */
    private static String stringSite7(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(8, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Value read of the second key, slot 9.
     */
    private static String stringSite8(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(9, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Presence check of the third key, slot 10.
     */
    private static String stringSite9(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(10, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Null check of the third key, slot 11.
     */
    private static String stringSite10(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(11, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Value read of the third key, slot 12, the last string slot before the invoke handler's slot
     * 13.
     */
    private static String stringSite11(int index, long bits) {
        LinkageCells.LinkageCell cell;
        cell = LinkageCells.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCells.keep(12, LinkageCells.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCells.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, bits);
        } catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }
}
