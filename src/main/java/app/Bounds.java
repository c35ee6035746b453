/*
 * Bounds is a mutable axis-aligned rectangle of doubles (origin plus width and height) with
 * containment, overlap-area, translation and inflation queries; translate, inflate and copy return
 * new instances rather than mutating. Alongside it sits a reflective linkage layer. A packed long
 * selects a table entry whose lookup text is XOR-decoded once and then resolved to a Class, Field
 * or Method, which is cached in place. On top of that, a MutableCallSite resolves a method handle
 * from its trailing long argument on first use and rebinds itself to that handle. Bootstrap
 * handles and the call site are created lazily and memoized, failures included, in a three-slot
 * atomic array; toString obtains its format text through this path.
 */
package app;

import app.linkage.*;
import java.awt.Point;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Bounds {

    /**
     * Per-entry resolution state: a String here means the entry is still unresolved, and
     * resolution replaces it with the Class, Field or Method found. The index comes from the top
     * bits of a meta value and must be below 5.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Parallel to resolvedCache: holds each entry's lookup text once decodeEntry has produced it;
     * a non-null slot tells decodeEntry the work is already done.
     */
    private static final String[] lookupStrings = new String[5];

	/**
	 * Must run before any resolve call, because the String placeholders are what mark entries as
	 * unresolved. Entry 1 is preset to a Class with its lookup text already filled in, so
	 * resolveClass returns it directly and decodeEntry returns early for it.
	 */
	static private void initTables() {
		{
			Bounds.resolvedCache[0] = "";
		}
		{
			Bounds.resolvedCache[1] = int.class;
		}
		{
			Bounds.lookupStrings[1] = "java/lang/Integer";;
		}
		{
			Bounds.resolvedCache[2] = "";
		}
		{
			Bounds.resolvedCache[3] = "";
		}
		{
			Bounds.resolvedCache[4] = "";
		}
	}

	private static java.lang.Class resolveClass(long L0) {
    	int index;
    	Object O;
		// decodeEntry fills lookupStrings[index] first, so the String branch can pass that text to
		// Class.forName and overwrite the placeholder, letting later calls skip loading.
		if ((O=resolvedCache[index = decodeEntry(L0)]) instanceof String) {
			try {
				return (java.lang.Class)(resolvedCache[index] = Class.forName((String)lookupStrings[index]));
			}
			catch (Exception e) {
				// Only the exception's text is kept; the original exception is not attached as the
				// cause.
				throw new RuntimeException(e.toString());
			}
		}
		return (java.lang.Class)O;
	}

	// Decodes the lookup string of the entry packed into meta and caches it.
	private static int decodeEntry(long meta) {
		// Bit layout of meta: bits 46 and up give the entry index, bits 42–47 (six bits) select an
		// offset through the switch below, and bits 0–41 hold six 7-bit groups.
		int entry = (int)(meta >>> 46);
		if (lookupStrings[entry] != null) return entry;
		Object obj = resolvedCache[entry];
		// An entry whose cache already holds a resolved object has nothing left to decode.
		if (!(obj instanceof String)) return entry;
		int origKey;
		// Each of the 64 possible selector values maps to a fixed offset; selector 63 falls to the
		// default.
		switch ((int)((meta >>> 42) & 63)) {
			case 0: {
				origKey = 55;
				break;
			}
			case 1: {
				origKey = 38;
				break;
			}
			case 2: {
				origKey = 15;
				break;
			}
			case 3: {
				origKey = 50;
				break;
			}
			case 4: {
				origKey = 5;
				break;
			}
			case 5: {
				origKey = 29;
				break;
			}
			case 6: {
				origKey = 42;
				break;
			}
			case 7: {
				origKey = 23;
				break;
			}
			case 8: {
				origKey = 0;
				break;
			}
			case 9: {
				origKey = 34;
				break;
			}
			case 10: {
				origKey = 7;
				break;
			}
			case 11: {
				origKey = 58;
				break;
			}
			case 12: {
				origKey = 39;
				break;
			}
			case 13: {
				origKey = 46;
				break;
			}
			case 14: {
				origKey = 16;
				break;
			}
			case 15: {
				origKey = 62;
				break;
			}
			case 16: {
				origKey = 18;
				break;
			}
			case 17: {
				origKey = 24;
				break;
			}
			case 18: {
				origKey = 22;
				break;
			}
			case 19: {
				origKey = 53;
				break;
			}
			case 20: {
				origKey = 44;
				break;
			}
			case 21: {
				origKey = 30;
				break;
			}
			case 22: {
				origKey = 59;
				break;
			}
			case 23: {
				origKey = 17;
				break;
			}
			case 24: {
				origKey = 45;
				break;
			}
			case 25: {
				origKey = 26;
				break;
			}
			case 26: {
				origKey = 4;
				break;
			}
			case 27: {
				origKey = 49;
				break;
			}
			case 28: {
				origKey = 41;
				break;
			}
			case 29: {
				origKey = 3;
				break;
			}
			case 30: {
				origKey = 31;
				break;
			}
			case 31: {
				origKey = 60;
				break;
			}
			case 32: {
				origKey = 12;
				break;
			}
			case 33: {
				origKey = 52;
				break;
			}
			case 34: {
				origKey = 25;
				break;
			}
			case 35: {
				origKey = 20;
				break;
			}
			case 36: {
				origKey = 35;
				break;
			}
			case 37: {
				origKey = 48;
				break;
			}
			case 38: {
				origKey = 51;
				break;
			}
			case 39: {
				origKey = 28;
				break;
			}
			case 40: {
				origKey = 2;
				break;
			}
			case 41: {
				origKey = 11;
				break;
			}
			case 42: {
				origKey = 9;
				break;
			}
			case 43: {
				origKey = 1;
				break;
			}
			case 44: {
				origKey = 19;
				break;
			}
			case 45: {
				origKey = 27;
				break;
			}
			case 46: {
				origKey = 10;
				break;
			}
			case 47: {
				origKey = 56;
				break;
			}
			case 48: {
				origKey = 32;
				break;
			}
			case 49: {
				origKey = 37;
				break;
			}
			case 50: {
				origKey = 13;
				break;
			}
			case 51: {
				origKey = 14;
				break;
			}
			case 52: {
				origKey = 63;
				break;
			}
			case 53: {
				origKey = 8;
				break;
			}
			case 54: {
				origKey = 33;
				break;
			}
			case 55: {
				origKey = 47;
				break;
			}
			case 56: {
				origKey = 43;
				break;
			}
			case 57: {
				origKey = 21;
				break;
			}
			case 58: {
				origKey = 54;
				break;
			}
			case 59: {
				origKey = 57;
				break;
			}
			case 60: {
				origKey = 61;
				break;
			}
			case 61: {
				origKey = 36;
				break;
			}
			case 62: {
				origKey = 6;
				break;
			}
			default: {
				origKey = 40;
				break;
			}
		}
		int[] keys = new int[6];
		for (int i1 = 0; i1 < 6; ++i1) {
			// Group i1 = 0 is the most significant (shift 35) and i1 = 5 the lowest (shift 0).
			// Each key is the group minus the offset, wrapped mod 128: a group of 10 with offset
			// 55 gives 10 − 55 = −45, plus 128, which is 83.
			int byteVal = (int)((meta >>> ((5 - i1) * 7)) & 127) - origKey;
			if (byteVal < 0) {
				byteVal += 128;
			}
			keys[i1] = byteVal;
		}
		char[] chars = ((String) obj).toCharArray();
		for (int i2 = 0; i2 < chars.length; ++i2) {
			// Keys are applied cyclically, so character 7 uses keys[1]. The first zero key ends
			// the pass and leaves the remaining characters untouched.
			int key = keys[i2 % keys.length];
			if (key == 0) break;
			chars[i2] ^= key;
		}
		// Caching the decoded text here makes the early return at the top hold on later calls, so
		// each entry is decoded at most once.
		lookupStrings[entry] = new String(chars);
		return entry;
	}

    /**
     * Static and shared by all callers; the getter and setter pass the same array reference
     * without copying.
     */
    private static String[] argStrings;

    static {
      initTables();
      if (argStrings != null) {
        argStrings = new String[2];
      }
    }

    private double x;
    private double y;
    private double width;
    private double height;

    public Bounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static String[] getArgStrings() {
      return argStrings;
    }

    public static void setArgStrings(String[] val) {
      argStrings = val;
    }

    public Bounds copy() {
        return new Bounds(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Depth-first over the super-interfaces of type; the name and the exact field type must both
     * match. Returns null if no interface in the tree declares such a field.
     */
    private static final Field findField(Class<?> type, String name, Class<?> decl)  {
		Field field = findDeclaredField( type,  name,  decl);
		if (field != null) return field;
		Class<?>[] intfs = type.getInterfaces();
		if (intfs != null){
			for (int i = 0; i < intfs.length; i++) {
				Field f = findField(intfs[i], name, decl);
				if (f != null) return f;
			}
		}
		return null;
	}

    public double getX() {
      return x;
		}

    public void setX(double x) {
      this.x = x;
		}

    public double getY() {
      return y;
		}

    public void setY(double y) {
      this.y = y;
		}

    public double getWidth() {
      return width;
		}

    public void setWidth(double width) {
      this.width = width;
		}

    public double getHeight() {
      return height;
		}

    public void setHeight(double height) {
      this.height = height;
		}

    /**
     * Leaves this instance unchanged; for example, (1,2,5,5) translated by (3,−1) gives (4,1,5,5).
     */
    public Bounds translate(double dx, double dy) {
        return new Bounds(dx + getX(), dy + getY(), getWidth(), getHeight());
    }

    /**
     * Grows each side by dx and dy, so the size grows by twice that: x = 2, width = 4, dx = 1
     * gives x = 1, width = 6. Negative values shrink the box.
     */
    public Bounds inflate(double dx, double dy) {
        return new Bounds(getX() - dx, getY() - dy, getWidth() + 2 * dx, getHeight() + 2 * dy);
    }

    public boolean contains(IntPair point) {
        // The pair's first and second components are treated as x and y.
        return contains(point.first, point.second);
    }

    public boolean contains(double x, double y) {
        // Edges count as inside. Writing each test as !(a >= b) makes a NaN coordinate return
        // false, and a negative width or height makes every point fail.
        if (!(x >= getX())) return false;
        if (!(x <= getX() + getWidth())) return false;
        if (!(y >= getY())) return false;
        if (!(y <= getY() + getHeight())) return false;
        return true;
    }


    public boolean contains(Point point) {
        // Point's int coordinates widen to double.
        return contains(point.x, point.y);
    }


    public double intersectionArea(Bounds other) {
        // Overlap on each axis is the smaller right edge minus the larger left edge, clamped at
        // zero. For x-ranges [0,10] and [5,20] that is min(10,20) − max(0,5) = 5; disjoint ranges
        // give a negative value, which clamps to 0.
        double x_overlap = Math.max(0, Math.min(getX() + getWidth(), other.getX() + other.getWidth()) - Math.max(getX(), other.getX()));
        double y_overlap = Math.max(0, Math.min(getY() + getHeight(), other.getY() + other.getHeight()) - Math.max(getY(), other.getY()));

        return x_overlap * y_overlap;
    }

    public boolean overlaps(Bounds other) {
        // Requires strictly positive area, so rectangles that only share an edge or a corner do
        // not overlap.
        return intersectionArea(other) > 0;
    }



    // True when at least one corner passes the inside test and at least one corner passes the outside test.
    public boolean intersectsVolume(double x, double y, double z) {
        // The parameters shadow the fields, hence this.x for the box. The corners are tested in
        // the order (x,y), (x+w,y), (x+w,y+h), (x,y+h), and each group stops at its first match.
        return (MathUtil.isPointInside(x, y, z, this.x, this.y) ||
            MathUtil.isPointInside(x, y, z, this.x + this.width, this.y) ||
            MathUtil.isPointInside(x, y, z, this.x + this.width, this.y + this.height) ||
            MathUtil.isPointInside(x, y, z, this.x, this.y + this.height)) &&
            (MathUtil.isPointOutside(x, y, z, this.x, this.y) ||
            MathUtil.isPointOutside(x, y, z, this.x + this.width, this.y) ||
            MathUtil.isPointOutside(x, y, z, this.x + this.width, this.y + this.height) ||
            MathUtil.isPointOutside(x, y, z, this.x, this.y + this.height));
    }

    @Override
    public String toString() {     return String.format(callSite(9262, 282200963648918L), Double.valueOf(getX()), Double.valueOf(getY()), Double.valueOf(getWidth()), Double.valueOf(getHeight()));    }

	private static final Field resolveField(long meta) {
		java.lang.Object obj;
		int index;
		if ((obj = resolvedCache[index = decodeEntry(meta)]) instanceof String) {
			String fieldString;
			// Lookup text layout: owner-class meta in base 36, char 8, field name, char 8,
			// field-type meta in base 36 running to the end. Each meta is resolved recursively
			// through resolveClass.
			int i = (fieldString = (String)lookupStrings[index]).indexOf(8);
			int clsIndex = i;
			java.lang.Class<?> cls0 = resolveClass(Long.parseLong(fieldString.substring(0, clsIndex), 36));
			int i0 = i + 1;
			i = fieldString.indexOf(8, i0);
			int fieldNameIndex = i0;
			int fieldNameEnd = i;
			String fieldname = fieldString.substring(fieldNameIndex, fieldNameEnd);
			i = i0 = i + 1;
			int typeIndex = i0;
			java.lang.Class<?> type = resolveClass(Long.parseLong(fieldString.substring(typeIndex), 36));
			i = typeIndex;
			java.lang.Class<?> cls = cls0;
			// Checks fields declared on cls, then its interface tree, then climbs superclasses;
			// the climb stops after java.lang.Object is checked. If getSuperclass returns null
			// before Object is reached, the class from a fixed meta is searched next.
			do {
				Class<?> type2 = type;
				Field f0 = findDeclaredField(cls, fieldname, type2);
				if (f0 != null) {
					// Replacing the placeholder means later calls with the same entry return this
					// Field without searching again.
					resolvedCache[index] = f0;
					return f0;
				}
				Class<?>[] intfs = cls.getInterfaces();
				if (intfs != null) {
					for (i = 0; i < intfs.length; ++i) {
						Field f = findField(intfs[i], fieldname, type2);
						if (f != null) {
							resolvedCache[index] = f;
							return f;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cls = cls.getSuperclass()) != null) {
					continue;
				}
				cls = resolveClass(280385200191468L);
			} while (true);
			StringBuffer sb = new StringBuffer();
			// The failure is reported as a RuntimeException whose message names the owner class,
			// the field type and the field name.
			sb.append("NoSuchFieldException in ").append(cls0.getName()).append(' ').append(type.getName()).append(' ').append(fieldname);
			throw new RuntimeException(sb.toString());
		}
		return (java.lang.reflect.Field)obj;
	}

	private static final java.lang.reflect.Method resolveMethod(long meta) {
		java.lang.Object obj;
		int index;
		if ((obj = resolvedCache[index = decodeEntry(meta)]) instanceof String) {
			String fieldString;
			// Lookup text layout: owner meta, char 8, name, char 8, then each parameter type's
			// meta followed by char 8, with the return type's meta last and also followed by char
			// 8.
			int i = (fieldString = (String)lookupStrings[index]).indexOf(8);
			int clsIndex = i;
			java.lang.Class<?> cls0 = resolveClass(Long.parseLong(fieldString.substring(0, clsIndex), 36));
			int i0 = i + 1;
			i = i0;
			i = fieldString.indexOf(8, i0);
			int fieldNameIndex = i0;
			int fieldNameEnd = i;
			String fieldname = fieldString.substring(fieldNameIndex, fieldNameEnd);
			int ips = -1;
			int j = i;
			// Counts the separators that follow the one after the name, which is one per type. Two
			// parameters plus a return type give ips = 3 and paramCount = 2; a no-argument method
			// gives ips = 1 and an empty params array.
			do {
				++ips;
				++j;
			} while ((j = fieldString.indexOf(8, j)) > -1);
			int paramCount = ips - 1;
			java.lang.Class<?>[] params = new java.lang.Class[paramCount];
			java.lang.Class<?> type = null;
			j = i + 1;
			for (i = j, j = 0, i0 = i; j < ips; i0 = ++i, ++j) {
				i = fieldString.indexOf(8, i);
				int typeIndex = i0;
				int typeEnd = i;
				// After the loop, type holds the last token parsed, which is the return type; only
				// the first paramCount tokens go into params.
				type = resolveClass(Long.parseLong(fieldString.substring(typeIndex, typeEnd), 36));
				if (j < paramCount) {
					params[j] = type;
				}
			}
			i0 = i;
			Class<?> cls = cls0;
			// First pass: methods declared on cls and its superclasses, matching name, return type
			// and parameter types exactly.
			do {
				Class<?> type2 = type;
				java.lang.reflect.Method meth;
				if ((meth = findDeclaredMethod(cls, fieldname, type2, paramCount, params)) != null) {
					resolvedCache[index] = meth;
					return meth;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cls = cls.getSuperclass()) != null) continue;
				resolveClass(280385200191468L);
				break;
			} while (true);
			cls = cls0;
			// Second pass starts again at cls0 and searches each interface tree along the
			// superclass chain. Reaching java.lang.Object without a match raises a
			// RuntimeException whose message lists the expected signature.
			do {
				Class<?>[] intfs;
				if ((intfs = cls.getInterfaces()) != null) {
					for (i = 0; i < intfs.length; ++i) {
						java.lang.reflect.Method meth;
						Class<?> type3;
						if ((meth = findMethod(intfs[i], fieldname, type3 = type, paramCount, params)) == null) continue;
						resolvedCache[index] = meth;
						return meth;
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchMethodException in ").append(cls0.getName()).append(' ').append(type.getName()).append(' ').append(fieldname).append('(');
					for (i = 0; i < paramCount; ++i) {
						sb.append(params[i].getName());
						if (i + 1 >= paramCount) continue;
						sb.append(", ");
					}
					sb.append(')');
					throw new RuntimeException(sb.toString());
				}
				if ((cls = cls.getSuperclass()) != null) continue;
				cls = resolveClass(280385200191468L);
			} while (true);
		}
		return (java.lang.reflect.Method)obj;
	}

	private static final Field findDeclaredField(Class<?> type, String name, Class<?> decl){
		for (Field field : type.getDeclaredFields()) {
			// Uses identity on Class, so a field whose type is a subtype or supertype of decl does
			// not match.
			if (!field.getName().equals(name) || field.getType() != decl) continue;
			return field;
		}
		return null;
	}

	private static final java.lang.reflect.Method findDeclaredMethod(Class<?> cls, String name, Class<?> decl, int paramCount, Class<?>[] params) {
		for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
			if (!m.getName().equals(name)) continue;
			if (m.getReturnType() == decl) {
				java.lang.Class<?>[] params2;
				if ((params2 = m.getParameterTypes()).length != paramCount) continue;
				int paramIndex = 0;
				// Counts how many parameter types match in order; the method is accepted only if
				// all paramCount of them match.
				while (paramIndex < paramCount && params2[paramIndex] == params[paramIndex]) {
					++paramIndex;
				}
				if (paramIndex >= paramCount) {
					return m;
				}
			}
		}
		return null;
	}

	private static final java.lang.reflect.Method findMethod(Class<?> type, String name, Class<?> decl, int paramCount, Class<?>[] params) {
		java.lang.reflect.Method m;
		if ((m = findDeclaredMethod(type, name, decl, paramCount, params)) != null) {
			return m;
		}
		Class<?>[] intfs = type.getInterfaces();
		if (intfs != null) {
			for (int i = 0; i < intfs.length; ++i) {
				// Recursion covers super-interfaces of super-interfaces; the first match in
				// depth-first order wins.
				if ((m = findMethod(((Class<?>[])intfs)[i], name, decl, paramCount, params)) == null) continue;
				return m;
			}
		}
		return null;
	}
	private static final class CallSiteLinkage {
        /**
         * Slot 0 memoizes the bootstrap handle, slot 1 the call site used by callSite, and slot 2
         * the site bootstrap handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(3);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
            CallSiteLinkage result = new CallSiteLinkage(value, error);
            // First writer wins. Reading the slot back gives racing threads the same stored
            // outcome, even if their own attempt differed.
            cells.compareAndSet(cellIndex, null, result);
            return (CallSiteLinkage) cells.get(cellIndex);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every call, so a linkage error is permanent for
                // that slot.
                throw error;
            } else {
                return value;
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two arguments with a Lookup first; args[2]
                // must be a Class, and its identity handle casts the bootstrap result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object bootstrapped = bootstrap.invokeWithArguments(args);
                if (!(bootstrapped instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) bootstrapped).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return bootstrapped;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Throws any Throwable, checked or not, without declaring it; returning RuntimeException
         * lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception kind picks the
            // error: access, missing method and missing field map to their errors, and anything
            // else becomes IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    e2 = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    e2 = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    e2 = new NoSuchFieldError(e.getMessage());
                }
                // Keeps the deepest available cause so the reason for the failure is not lost.
                e2.initCause(e.getCause() == null ? e : e.getCause());
                return e2;
            }
        }
    }

    private static String callSite(int what, long meta) {
		CallSiteLinkage v = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
		if(v == null){
			try {
				// Builds the site once and memoizes it in slot 1; a LinkageError is stored too, so
				// every later call rethrows it.
				v = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteHandle(), MethodHandles.lookup(), "",  callSiteType()), null);
			} catch (LinkageError e) {
				v = CallSiteLinkage.keep(1, null, e);
			}
		}
		try {
			// invokeExact needs the static types (int, long) and the String cast to match
			// callSiteType exactly, or it throws WrongMethodTypeException.
			return (String)((CallSite)v.get()).getTarget().invokeExact(what, meta);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle siteHandle() {
		CallSiteLinkage v = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
		if(v == null){
			try {
				// Looks up a static method of Bounds with the site-bootstrap shape; the handle or
				// the failure is cached in slot 2.
				MethodHandle mh = MethodHandles.lookup().findStatic(Bounds.class, "", siteBootstrapType());
				v = CallSiteLinkage.keep(2, mh, null);
			} catch (ReflectiveOperationException e) {
				v = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				v = CallSiteLinkage.keep(2, null, e);
			}
		}
		return (MethodHandle) v.get();
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String arg1, MethodType arg2) {
    	CallSite res = new MutableCallSite(arg2);
    	try {
    		MethodHandle handle = bootstrapHandle();
    		// Gathers the site's own arguments into an Object[] and pre-binds lookup, the site
    		// itself, the name and the type. The site's first call therefore reaches the bootstrap
    		// handle with the (Lookup, MutableCallSite, String, MethodType, Object[]) shape.
    		handle = handle.asCollector(Object[].class, arg2.parameterCount());
    		handle = MethodHandles.insertArguments(handle, 0, lookup, res, arg1, arg2);
    		// Casts back to the site's declared type, since setTarget rejects a target of a
    		// different type.
    		handle = MethodHandles.explicitCastArguments(handle, arg2);
    		((MutableCallSite)res).setTarget(handle);
    		return res;
    	}
    	catch (Exception e) {
    		throw new RuntimeException(new StringBuilder().append("").append(" : ").append(arg1).append(" : ").append(arg2.toString()).toString(), e);
    	}
    }

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage v = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
		if(v == null){
			try {
				// Same lazy, memoized pattern as siteHandle, stored in slot 0 with the
				// bootstrapType shape, which matches linkCallSite's parameters.
				MethodHandle mh = MethodHandles.lookup().findStatic(Bounds.class, "", bootstrapType());
				v = CallSiteLinkage.keep(0, mh, null);
			} catch (ReflectiveOperationException e) {
				v = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				v = CallSiteLinkage.keep(0, null, e);
			}
		}
		return (MethodHandle) v.get();
	}

	private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite callsite, String calltype, MethodType methodType, Object[] args) {
    	try {
    		Object ret;
	    	// The last call argument must be the boxed long meta that names the member to link.
	    	MethodHandle mh = resolveHandle(lookup, callsite, calltype, methodType, (Long)args[args.length - 1]);
	    	// Rebinding the site means later calls go straight to the resolved handle and skip
	    	// this method.
	    	callsite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
			mh = mh.asSpreader(Object[].class, args.length);
			// The current call still has to be served, so the resolved handle is invoked on the
			// collected arguments, meta included.
			ret = mh.invoke(args);
    		return ret;
    	}
    	catch (Throwable t) {
    		throw rethrow(t);
    	}
    }

	/**
	 * Same unchecked rethrow as CallSiteLinkage.pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

 	private static MethodType bootstrapType() {
 		Class<?>[] clsz = new Class<?>[5];
 		clsz[0] = MethodHandles.Lookup.class;
 		clsz[1] = MutableCallSite.class;
 		clsz[2] = String.class;
 		clsz[3] = MethodType.class;
 		clsz[4] = Object[].class;
 		return MethodType.methodType(Object.class, clsz);
 	}

 	private static MethodType siteBootstrapType() {
 		Class<?>[] clsz = new Class<?>[3];
 		clsz[0] = MethodHandles.Lookup.class;
 		clsz[1] = String.class;
 		clsz[2] = MethodType.class;
 		return MethodType.methodType(CallSite.class, clsz);
 	}

 	/**
 	 * (int, long) returning String: the shape callSite invokes exactly.
 	 */
 	private static MethodType callSiteType() {
 		Class<?>[] clsz = new Class<?>[2];
 		clsz[0] = int.class;
 		clsz[1] = long.class;
 		return MethodType.methodType(String.class, clsz);
 	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String calltype, MethodType mt, long meta) {
    	Field f = null;
    	Method m = null;
    	char csType = calltype.charAt(0);
    	try {
    		MethodHandle mh;
    		// The first character of calltype picks the kind. 'l' and 'Ü' are an instance getter
    		// and setter, 'i' and 'ã' a static getter and setter, 'Å' a virtual call and 'Ã' a
    		// static call; any other character gives a special call with the owner as caller
    		// class.
    		if (csType == 'l' || csType == 'Ü' || csType == 'i' || csType == 'ã'){
				f = resolveField(meta);
				Class<?> owner = f.getDeclaringClass();
    			String fieldName = f.getName();
    			Class<?> fieldType = f.getType();
    			if (csType == 'l') {
    				mh = lookup.findGetter(owner, fieldName, fieldType);
    			}
    			else if (csType == 'Ü') {
    				mh = lookup.findSetter(owner, fieldName, fieldType);
    			}
    			else if (csType == 'i') {
    				mh = lookup.findStaticGetter(owner, fieldName, fieldType);
    			}
    			else {
    				mh = lookup.findStaticSetter(owner, fieldName, fieldType);
    			}
    		}
    		else {
    			m = resolveMethod(meta);
    			Class<?> owner = m.getDeclaringClass();
    			String methodName = m.getName();
    			MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
    			if (csType == 'Å') {
    				mh = lookup.findVirtual(owner, methodName, methodType);
    			}
    			else if (csType == 'Ã') {
    				mh = lookup.findStatic(owner, methodName, methodType);
    			}
    			else {
    				mh = lookup.findSpecial(owner, methodName, methodType, owner);
    			}
    		}
    		// The call site's last parameter is the meta long, which the member itself does not
    		// take, so it is dropped at that position.
    		mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
    		return mh;
    	}
    	catch (Exception e) {
    		StringBuilder sb = new StringBuilder();
    		// The message carries the exception class, the member if one was resolved, and the
    		// exception text; the exception itself is not attached as the cause.
    		sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
    		throw new RuntimeException(sb.toString());
    	}
    }

}
