/*
 * BlockPos wraps the world's own position object and creates, offsets and converts positions
 * through calls on Game.getInstance().world; it also packs integer coordinates into long keys. The
 * getRed, getBlue and getGreen accessors are read as x, y and z throughout. The direction names
 * used by the offset methods and the separators in toString come from string sites that are linked
 * on first use. Each site binds a MutableCallSite to a collector, and the first call resolves a
 * field or method from a descriptor table, rebinds the site, and invokes the result. Link results
 * and link failures are cached per slot in an atomic array, and descriptor text is decoded at most
 * once per table slot.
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

/**
 * The inherited field palette holds the wrapped world value that every instance method hands back
 * to the world.
 */
public class BlockPos extends ColorRgb
{
  /**
   * Returns a BlockPos rather than a long key; the double coordinates go unchanged to
   * newBlockPosAt.
   */
  public static BlockPos packOf(double x, double y, double z)
  {
    return new BlockPos(Game.getInstance().world.newBlockPosAt(x, y, z));
  }

  /**
   * Each coordinate is converted to an int by MathUtil.floor before pack, so the key depends only
   * on those three int results.
   */
  public static long packRounded(double x, double y, double z)
  {
    return pack(MathUtil.floor(x), MathUtil.floor(y), MathUtil.floor(z));
  }

  public static BlockPos fromPos(BlockPos3 pos)
  {
    return BlockPos.of(pos.getX(), pos.getY(), pos.getZ());
  }

  /**
   * Reads getRed, getBlue, getGreen as x, y, z, the same order toBlockPos4 and addOffsets use;
   * swapping any two would change every key.
   */
  public static long packOf(BlockPos pos)
  {
    return pack(pos.getRed(), pos.getBlue(), pos.getGreen());
  }

  public static BlockPos fromEntity(Vec3 pos)
  {
    // getRaw hands the world the vector's underlying object.
    return new BlockPos(Game.getInstance().world.blockPosOf(pos.getRaw()));
  }

  public BlockPos(Object value)
  {
    super(value);
  }

  public BlockPos4 toBlockPos4()
  {
    return new BlockPos4(getRed(), getBlue(), getGreen());
  }

  /**
   * Each shifted method passes the world and this position's wrapped value to LinkedDispatcher and
   * wraps the result in a new BlockPos, leaving this instance unchanged.
   */
  public BlockPos shiftedZ() {
	  return new BlockPos(LinkedDispatcher.shiftZ(Game.getInstance().world, palette));
  }
  public BlockPos shiftedYNeg() {
	  return new BlockPos(LinkedDispatcher.shiftYNeg(Game.getInstance().world, palette));
  }
  public BlockPos shiftedXNeg() {
	  return new BlockPos(LinkedDispatcher.shiftXNeg(Game.getInstance().world, palette));
  }
  public BlockPos shiftedZNeg() {
	  return new BlockPos(LinkedDispatcher.shiftZNeg(Game.getInstance().world, palette));
  }
  public BlockPos shiftedX() {
	  return new BlockPos(LinkedDispatcher.shiftX(Game.getInstance().world, palette));
  }
  public BlockPos shiftedY() {
	  return new BlockPos(LinkedDispatcher.shiftY(Game.getInstance().world, palette));
  }
  
  public BlockPos withOffsetX(int d)
  {
    // The long argument selects which member the string site links to, and the int is passed on to
    // that member. The returned name is turned into a Direction and passed on with d.
    return withOffsetBy(Direction.fromName(stringSite0(2136, 329714216205682L)), d);
  }

  public BlockPos withOffsetY(int d)
  {
    return withOffsetBy(Direction.fromName(stringSite1(2135, 329714216205682L)), d);
  }

  public BlockPos withOffsetZ(int d)
  {
    return withOffsetBy(Direction.fromName(stringSite2(2137, 329714216205682L)), d);
  }

  public BlockPos withOffsetXNeg(int d)
  {
    return withOffsetBy(Direction.fromName(stringSite3(2134, 329714216205682L)), d);
  }

  public BlockPos withOffsetYNeg(int d)
  {
    return withOffsetBy(Direction.fromName(stringSite6(2139, 329714216205682L)), d);
  }

  public BlockPos withOffsetZNeg(int d)
  {
    return withOffsetBy(Direction.fromName(stringSite7(2138, 329714216205682L)), d);
  }

  public BlockPos withOffset(Direction dir)
  {
    return withOffsetBy(dir, 1);
  }

  /**
   * Every offset method ends here; dir.unwrap gives the world its own direction object, and a
   * fresh BlockPos is returned.
   */
  public BlockPos withOffsetBy(Direction dir, int d)
  {
    return new BlockPos(Game.getInstance().world.offsetBlockPos(palette, dir.unwrap(), d));
  }

  public static BlockPos of(int x, int y, int z)
  {
    // Needs Game.getInstance().world to be set, like every factory in this class.
    return new BlockPos(Game.getInstance().world.newBlockPos(x, y, z));
  }

  public BlockPos addOffsets(int dx, int dy, int dz)
  {
    // Uses plain int addition, so a coordinate near Integer.MAX_VALUE wraps silently before
    // reaching the world.
    return of(getRed() + dx, getBlue() + dy, getGreen() + dz);
  }

  // Mixes the three coordinates into one long key.
  public static long pack(int x, int y, int z)
  {
    // z is added with weight 1, y with weight 2873465, and x with weight 2873465 × 8734625. For
    // example, raising y by 1 raises the key by 2873465. All long arithmetic wraps on overflow
    // without error.
    return 2873465L * (8734625L * (3457689L * 3241L + x) + y) + z;
  }

  @Override
  public String toString()
  {
    // Both separators come from string sites, which are linked on the first toString call.
    return getRed() + stringSite4(2140, 329714216205682L) + getBlue() + stringSite5(2141, 329714216205682L) + getGreen();
  }

  /**
   * A slot holds either a String placeholder, meaning unresolved, or the resolved Class, Field or
   * Method; the size of 5 limits valid keys from resolveIndex to 0 through 4.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Holds the decoded descriptor text for the cache slot with the same index, filled lazily by
   * resolveIndex.
   */
  private static final String[] strings = new String[5];
  /**
   * There is one LinkCell per linkage slot: 0 and 3 to 9 for the string sites, 1 for the bootstrap
   * handle and 2 for the collector handle.
   */
  private static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(10);

  static {
    // Static initialization follows textual order, so the three arrays above already exist here;
    // moving this block above them would make initTable write into null.
    initTable();
  }

  /**
   * Links the site on first use and caches it in slot 0. invokeExact then needs exactly (int,
   * long) returning String, which the cast and the primitive arguments supply. If two threads
   * race, keep retains only the first cell stored.
   */
  private static String stringSite0(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(0);
    if (cell == null)
      try {
        // A LinkageError from linking is stored instead of thrown, so every later call rethrows
        // the same error through cell.get.
        cell = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(0, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      // pass rethrows the throwable unchanged, including checked ones, without wrapping it.
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern as stringSite0, using slot 3.
   */
  private static String stringSite1(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(3);
    if (cell == null)
      try {
        cell = LinkCell.keep(3, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(3, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern as stringSite0, using slot 4.
   */
  private static String stringSite2(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(4);
    if (cell == null)
      try {
        cell = LinkCell.keep(4, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(4, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern, using slot 5.
   */
  private static String stringSite3(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(5);
    if (cell == null)
      try {
        cell = LinkCell.keep(5, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(5, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern, using slot 6.
   */
  private static String stringSite4(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(6);
    if (cell == null)
      try {
        cell = LinkCell.keep(6, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(6, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern, using slot 7.
   */
  private static String stringSite5(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(7);
    if (cell == null)
      try {
        cell = LinkCell.keep(7, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(7, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern, using slot 8.
   */
  private static String stringSite6(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(8);
    if (cell == null)
      try {
        cell = LinkCell.keep(8, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(8, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Same pattern, using slot 9.
   */
  private static String stringSite7(int index, long arg) {
    LinkCell cell = (LinkCell)cells.get(9);
    if (cell == null)
      try {
        cell = LinkCell.keep(9, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError err) {
        cell = LinkCell.keep(9, null, err);
      }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, arg);
    } catch (Throwable th) {
      throw LinkCell.pass(th);
    }
  }

  /**
   * Looks up a static method of this class with collectorType and caches it in slot 2. Reflective
   * failures are turned into LinkageErrors by failure, so the cell holds either a handle or an
   * error.
   */
  private static MethodHandle collectorHandle() {
    LinkCell cell = (LinkCell)cells.get(2);
    if (cell == null)
      try
      {
        cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(BlockPos.class, "", collectorType()), null);
      } catch (ReflectiveOperationException ex) {
        cell = LinkCell.keep(2, null, LinkCell.failure(ex));
      } catch (LinkageError err) {
        cell = LinkCell.keep(2, null, err);
      }
    return (MethodHandle)cell.get();
  }

  private static MethodType bootstrapType() {
    // Describes (Lookup, String, MethodType) returning CallSite, which matches bootstrap.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType stringSiteType() {
    // Describes (int, long) returning String; each string site is invoked with this exact shape.
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  private static MethodType collectorType() {
    // Describes (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
    // matches bootstrapTarget.
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * Caches in slot 1 a static handle of this class with the bootstrap signature, using the same
   * failure handling as collectorHandle.
   */
  private static MethodHandle stringBootstrap() {
    LinkCell cell = (LinkCell)cells.get(1);
    if (cell == null)
      try
      {
        cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(BlockPos.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        cell = LinkCell.keep(1, null, LinkCell.failure(ex));
      } catch (LinkageError err) {
        cell = LinkCell.keep(1, null, err);
      }
    return (MethodHandle)cell.get();
  }

  // Links a call site to the collector, which resolves the real target on the first call.
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type)
  {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // asCollector gathers the call's arguments into an Object[], and insertArguments puts
      // lookup, site, name and type in front. explicitCastArguments then adapts the boxed
      // arguments and the Object result to the site type.
      MethodHandle boot = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, site, name, type }), type);

      // Until it is rebound, every call on this site lands in bootstrapTarget.
      site.setTarget(boot);
      return site;
    } catch (Exception ex) {
      // The message carries the name and type so the failing site can be identified.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
    }
  }

  private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, Object[] args)
  {
    try
    {
      // The last collected argument is the long selector; it arrives boxed, so it is unboxed from
      // Long here.
      MethodHandle value = resolveHandle(lookup, caller, name, type, ((Long)args[(args.length - 1)]).longValue());
      // Rebinding the site means later calls go straight to the resolved member and skip
      // resolution.
      caller.setTarget(MethodHandles.explicitCastArguments(value, type));
      // The first call still needs its result, so the resolved handle is invoked once with the
      // collected arguments spread back out.
      return value.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable th) {
      // rethrow lets checked throwables escape unwrapped.
      throw rethrow(th);
    }
  }

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, long index) {
    // The first character of the site name chooses the kind of handle.
    char ch = name.charAt(0);
    Field f = null;
    Method m = null;
    try {
      Object h;
      // Four marker characters mean field access; each picks one of instance getter, instance
      // setter, static getter or static setter, in that order.
      if ((ch == 'Ï') || (ch == 'n') || (ch == '¥') || (ch == 'ç'))
      {
        f = resolveField(index);
        Class declaringClass = f.getDeclaringClass();
        String fieldName = f.getName();
        Class fieldType = f.getType();
        if (ch == 'Ï')
          h = lookup.findGetter(declaringClass, fieldName, fieldType);
        else if (ch == 'n')
          h = lookup.findSetter(declaringClass, fieldName, fieldType);
        else if (ch == '¥')
          h = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
        else
          h = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
      }
      else {
        m = resolveMethod(index);
        Class c = m.getDeclaringClass();
        String name2 = m.getName();
        MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        // One marker selects a virtual call and another a static call; any other character gets
        // findSpecial with the declaring class as the special caller.
        if (ch == 'æ')
          h = lookup.findVirtual(c, name2, mt);
        else if (ch == 'ª')
          h = lookup.findStatic(c, name2, mt);
        else {
          h = lookup.findSpecial(c, name2, mt, c);
        }
      }
      // Appends an ignored long at the last position so the handle accepts the site's trailing
      // selector. For example, a (int)String target becomes (int, long)String.
      return MethodHandles.dropArguments((MethodHandle)h, type.parameterCount() - 1, new Class[] { Long.TYPE });
    } catch (Exception ex) {
      // The message names the field or method if one was resolved before the failure.
      StringBuilder msg = new StringBuilder();
      msg.append(ex.getClass().getName())
        .append(" : ")
        .append(f != null ? f
        .toString() : m != null ? m
        .toString() : " null ")
        .append(" : ")
        .append(ex.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * A String in the cache slot marks an unresolved entry. The class is loaded by the decoded name
   * and stored over the placeholder, so Class.forName runs once per slot.
   */
  private static Class classOf(long index) {
    Class cls = null;
    int i = resolveIndex(index);
    Object stash = cache[i];
    try {
      if ((stash instanceof String)) {
        cls = Class.forName(strings[i]);
        cache[i] = cls;
        return cls;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    cls = (Class)stash;
    return cls;
  }

  /**
   * A field descriptor has three parts separated by char code 8: the owner class index in base 36,
   * the field name, and the field type index in base 36. For example, the base-36 text 1z gives 1
   * × 36 + 35 = 71.
   */
  private static Field resolveField(long index) {
    int key = resolveIndex(index);
    Object stash = cache[key];
    if ((stash instanceof String)) {
      Field f = null;
      String desc = strings[key];
      int fe = desc.indexOf(8);
      Class root = classOf(Long.parseLong(desc.substring(0, fe), 36));
      int fs = fe + 1;
      fe = desc.indexOf(8, fs);
      String name = desc.substring(fs, fe);
      fs = fe + 1;
      Class type = classOf(Long.parseLong(desc.substring(fs), 36));
      Class<?> cls = root;
      // The search looks first at the class's declared fields, then its interfaces recursively,
      // then moves to the superclass until java.lang.Object.
      do {
        f = matchField(cls, name, type);
        if (f != null) {
          cache[key] = f;
          return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null)
          for (int i = 0; i < ifaces.length; i++) {
            f = findFieldInHierarchy(ifaces[i], name, type);
            if (f != null) {
              cache[key] = f;
              return f;
            }
          }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }

        cls = cls.getSuperclass();

        // getSuperclass returns null for an interface root; the search then continues from the
        // class at a fixed table index.
        if (cls == null) {
          cls = classOf(264181544155357L);
        }

      }
      while (true);

      // Reached only when java.lang.Object was checked without a match.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(root.getName()).append(' ').append(type.getName()).append(' ').append(name);
      throw new RuntimeException(sb.toString());
    }
    return (Field)stash;
  }

  /**
   * A method descriptor is the owner index and name, followed by type entries that each end in
   * char code 8: the parameter types first and the return type last.
   */
  private static Method resolveMethod(long index) {
    int key = resolveIndex(index);
    Object stash = cache[key];
    if ((stash instanceof String)) {
      Method m = null;
      String desc = strings[key];
      int fe = desc.indexOf(8);
      Class root = classOf(Long.parseLong(desc.substring(0, fe), 36));
      int fs = fe + 1;
      fe = desc.indexOf(8, fs);
      String name = desc.substring(fs, fe);
      // Count the type entries that follow the name.
      int sep = -1;
      int scan = fe;
      do
      {
        sep++;
        scan++;
      }
      while ((scan = desc.indexOf(8, scan)) > -1);

      // Two type entries give one parameter plus a return type; a single entry gives no
      // parameters.
      Class[] params = new Class[sep - 1];
      Class type = null;
      fs = fe + 1;
      // Every entry is parsed into type, but only the first sep - 1 are stored, so type ends up
      // holding the return type.
      for (int pi = 0; pi < sep; pi++) {
        int end = desc.indexOf(8, fs);
        type = classOf(Long.parseLong(desc.substring(fs, end), 36));
        if (pi < params.length) {
          params[pi] = type;
        }
        fs = end + 1;
      }
      Class<?> cls = root;
      // The first pass checks declared methods along the superclass chain only.
      do {
        m = matchMethod(cls, name, type, params.length, params);

        if (m != null) {
          cache[key] = m;
          return m;
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }

        cls = cls.getSuperclass();

        if (cls == null) {
          classOf(264181544155357L);
          break;
        }
      }
      while (true);

      // The second pass searches the interfaces of each class in the chain, recursively.
      cls = root;
      do {
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null)
          for (int i = 0; i < ifaces.length; i++) {
            m = findMethodInHierarchy(ifaces[i], name, type, params.length, params);

            if (m != null) {
              cache[key] = m;
              return m;
            }
          }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }

        cls = cls.getSuperclass();

        if (cls == null) {
          cls = classOf(264181544155357L);
        }
      }
      while (true);

      // Reached only when both passes find no match.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(root.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
      for (int pi = 0; pi < params.length; pi++) {
        sb.append(params[pi].getName());
        if (pi + 1 < params.length) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)stash;
  }

  /**
   * Searches depth first through the class and then the interfaces it extends.
   */
  private static Field findFieldInHierarchy(Class cl, String fname, Class type) {
    Field f = matchField(cl, fname, type);
    if (f != null) {
      return f;
    }
    Class[] ifaces = cl.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        f = findFieldInHierarchy(ifaces[i], fname, type);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  /**
   * getDeclaredFields covers private fields but not inherited ones; the type must be the identical
   * Class, so subtypes do not match.
   */
  private static Field matchField(Class cl, String fname, Class type) {
    Field[] fields = cl.getDeclaredFields();
    for (Field f : fields) {
      if ((f.getName().equals(fname)) && (f.getType() == type)) {
        return f;
      }
    }
    return null;
  }

  private static Method findMethodInHierarchy(Class cl, String mname, Class type, int plen, Class[] params) {
    Method m = matchMethod(cl, mname, type, plen, params);
    if (m != null) {
      return m;
    }
    Class[] ifaces = cl.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethodInHierarchy(ifaces[i], mname, type, plen, params);
        if (m != null) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * The name, the exact return type and every parameter type must match; only declared methods of
   * cl are checked.
   */
  private static Method matchMethod(Class cl, String mname, Class type, int plen, Class[] params) {
    Method[] methods = cl.getDeclaredMethods();
    for (Method m : methods) {
      if ((m.getName().equals(mname)) && (m.getReturnType() == type)) {
        Class[] mparams = m.getParameterTypes();
        if (mparams.length == plen) {
          int i = -1;
          // i reaches plen only when every parameter matched; an earlier break skips to the next
          // method.
          while (++i < plen) {
            if (mparams[i] != params[i]) {
              break;
            }
          }
          if (i < plen) continue;
          return m;
        }
      }
    }
    return null;
  }

  /**
   * Slots 0, 2, 3 and 4 get String placeholders that mark them unresolved. Slot 1 is already
   * resolved to the primitive int class, and its text is preset so resolveIndex never decodes it.
   */
  private static void initTable() {
    cache[0] = "";
    cache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // Decodes the table entry selected by the index once and returns its slot.
  private static int resolveIndex(long index) {
    // The key comes from bits 46 to 63 of the selector and must be below 5.
    int key = (int)(index >>> 46);
    // A non-null entry means this slot was already decoded, so decoding happens at most once.
    if (strings[key] == null) {
      Object v = cache[key];
      if ((v instanceof String)) {
        int m = 0;
        // Bits 42 to 47 choose an offset through the switch; the value 63 falls to the default.
        int shift = (int)(index >>> 42 & 0x3F);
        switch (shift) { case 0:
          m = 5;
          break;
        case 1:
          m = 44;
          break;
        case 2:
          m = 57;
          break;
        case 3:
          m = 41;
          break;
        case 4:
          m = 7;
          break;
        case 5:
          m = 55;
          break;
        case 6:
          m = 53;
          break;
        case 7:
          m = 60;
          break;
        case 8:
          m = 32;
          break;
        case 9:
          m = 47;
          break;
        case 10:
          m = 45;
          break;
        case 11:
          m = 15;
          break;
        case 12:
          m = 29;
          break;
        case 13:
          m = 22;
          break;
        case 14:
          m = 52;
          break;
        case 15:
          m = 43;
          break;
        case 16:
          m = 61;
          break;
        case 17:
          m = 20;
          break;
        case 18:
          m = 21;
          break;
        case 19:
          m = 63;
          break;
        case 20:
          m = 33;
          break;
        case 21:
          m = 49;
          break;
        case 22:
          m = 11;
          break;
        case 23:
          m = 37;
          break;
        case 24:
          m = 51;
          break;
        case 25:
          m = 40;
          break;
        case 26:
          m = 48;
          break;
        case 27:
          m = 34;
          break;
        case 28:
          m = 24;
          break;
        case 29:
          m = 30;
          break;
        case 30:
          m = 14;
          break;
        case 31:
          m = 18;
          break;
        case 32:
          m = 42;
          break;
        case 33:
          m = 27;
          break;
        case 34:
          m = 8;
          break;
        case 35:
          m = 56;
          break;
        case 36:
          m = 16;
          break;
        case 37:
          m = 25;
          break;
        case 38:
          m = 0;
          break;
        case 39:
          m = 23;
          break;
        case 40:
          m = 50;
          break;
        case 41:
          m = 17;
          break;
        case 42:
          m = 13;
          break;
        case 43:
          m = 46;
          break;
        case 44:
          m = 4;
          break;
        case 45:
          m = 54;
          break;
        case 46:
          m = 59;
          break;
        case 47:
          m = 35;
          break;
        case 48:
          m = 58;
          break;
        case 49:
          m = 28;
          break;
        case 50:
          m = 10;
          break;
        case 51:
          m = 62;
          break;
        case 52:
          m = 39;
          break;
        case 53:
          m = 38;
          break;
        case 54:
          m = 1;
          break;
        case 55:
          m = 19;
          break;
        case 56:
          m = 9;
          break;
        case 57:
          m = 6;
          break;
        case 58:
          m = 26;
          break;
        case 59:
          m = 31;
          break;
        case 60:
          m = 12;
          break;
        case 61:
          m = 2;
          break;
        case 62:
          m = 36;
          break;
        default:
          m = 3;
        }
        int[] mods = new int[6];
        int mi = 0; for (int mi_max = mods.length; mi < mi_max; mi++) {
          // mi = 0 reads bits 35 to 41, and mi = 5 reads bits 0 to 6.
          int v_ = (int)(index >>> 7 * (5 - mi) & 0x7F);
          // Subtracts the offset modulo 128. For example, a group of 3 with offset 5 gives 126.
          mods[mi] = (v_ - m >= 0 ? v_ - m : v_ - m + 128);
        }
        char[] chars = ((String)v).toCharArray();
        for (int i = 0; i < chars.length; i++) {
          // Key values repeat every six characters; for example, character 6 reuses mods[0].
          int mod = mods[(i % mods.length)];
          // A zero key value ends the loop, leaving the remaining characters as stored.
          if (mod == 0) break;
          chars[i] ^= mod;
        }
        strings[key] = new String(chars);
      }
    }
    return key;
  }

  /**
   * Generic erasure makes the cast unchecked, so any throwable, checked or not, leaves as is. The
   * RuntimeException return type only lets callers write throw; the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thr)
    throws T
  {
    throw (T) thr;
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it, never replaced once
   * stored.
   */
  private static final class LinkCell
  {
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static LinkCell keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps the first cell stored in the slot, and the re-read returns that
      // winner, so all threads share one outcome.
      BlockPos.cells.compareAndSet(i, null, new LinkCell(value, error));
      return (LinkCell)BlockPos.cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        // A cached failure is rethrown on every access.
        throw this.error;
      }
      return this.value;
    }

    /**
     * Returns the cause if it is already a LinkageError. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex)
    {
      if ((ex.getCause() instanceof LinkageError)) {
        return (LinkageError)ex.getCause();
      }

      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());

      if ((ex instanceof IllegalAccessException)) {
        err = new IllegalAccessError(ex.getMessage());
      }

      if ((ex instanceof NoSuchMethodException)) {
        err = new NoSuchMethodError(ex.getMessage());
      }

      if ((ex instanceof NoSuchFieldException)) {
        err = new NoSuchFieldError(ex.getMessage());
      }

      // The cause is the exception's own cause if it has one, otherwise the exception itself.
      err.initCause((ex.getCause() == null) ? ex : ex
        .getCause());
      return err;
    }

    /**
     * args is lookup, name, type, so args[2] is the requested MethodType that the site's target
     * must match exactly.
     */
    static Object site(MethodHandle boot, Object... args)
    {
      try {
        Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        // Errors pass unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle handle, Object... args)
    {
      try {
        // The handle must take at least two arguments, the first being a Lookup.
        if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object res = handle
          .invokeWithArguments(args);
        // identity of the class in args[2] casts the result to that class.
        return MethodHandles.identity((Class)args[2]).invoke(res);
      } catch (Error e) {
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Same unchecked rethrow as rethrow, used by the string sites.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      throw (T) t;
    }
  }
}
