/*
 * A UI panel built on ShadowPainter that holds InvitePanel children keyed by their Invite, expands
 * the first child and the rest only while toggled active, and sizes itself from the node count of
 * the host group. The constructor's style class comes from stringConstant, which links a CallSite
 * through a bootstrap handle found by reflection and keeps it in a CallSiteLinkage cell. Member
 * references travel as long values: decodeStringSlot picks a linkCache slot and unmasks its string
 * into stringCache, and resolveClass, resolveMethod and resolveField parse that string and replace
 * the slot with the resolved Class, Method or Field. bootstrapCallSite installs a target that
 * sends the first call to linkCallSite, which builds a direct handle with createHandle and relinks
 * the site. The static initializer must fill the caches before any of this runs.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SceneController extends ShadowPainter {

  /**
   * Insertion order is kept. The map also serves as the lock for subscribe, unsubscribe and
   * unsubscribeKey, so map changes and child changes happen together.
   */
  private final Map<Invite, InvitePanel> subscriptions = new LinkedHashMap<>();

  /**
   * Preferred height, and the width that update applies; it stays 0 until the first update.
   */
  double weight = 0;

  /**
   * When true, the children after the first are expanded and auto-scroll is on.
   */
  private boolean active;

  public SceneController() {
    super(100, 0);
    setFocusable(false);
    setAnchor(Anchor.OUTSIDE);
    // The style class name is produced by stringConstant, so the first construction also links the
    // shared call site in cell 0.
    getChildManager().addStyleClass(stringConstant(7979, 282437413297934L));
  }

  @Override public void updateContent() {
  }

  @Override public void onEvent(Event event) {
  }

  @Override public void onLayout() {
  }

  @Override public void onTick() {

  }

  /**
   * Every child must be a Component2, or the cast throws. The child at index 0 is expanded
   * whatever the state of active.
   */
  public void updateAll() {
    List list = getComponents();
    for (int i = 0; i < list.size(); i++) {
      if (i == 0) {
        ((Component2) list.get(i)).setExpanded(true);
      }
      else {
        ((Component2) list.get(i)).setExpanded(active);
      }
    }
    // Scrolls back to the top after each change of expansion.
    scrollTo(0);
  }

  @Override public double getPreferredHeight() {
    return weight;
  }

  /**
   * Flips the state first, so auto-scroll and updateAll both see the new value.
   */
  public void toggle() {
    active = !active;
    setAutoScroll(active);
    updateAll();
  }

  @Override public double getPreferredWidth() {
    return 100;
  }

  /**
   * With no host group the level is 0 and weight is 1; with one node weight is 17; with three
   * nodes weight is 48 when active and 17 otherwise. The same weight becomes the width and the
   * preferred height, while getPreferredWidth stays 100.
   */
  @Override public void update() {
    NodeGraph party = AppController.current.getAccountData().getGroups().getHost();
    int level = party == null ? 0 : party.getNodes().size();
    if (level < 1) {
      weight = 1;
    } else if (level < 2) {
      weight = 17;
    } else {
      weight = active ? 48 : 17;
    }
    setWidth(weight);
  }

  /**
   * Class initialization sets this to a two-element zero array if it is still null.
   */
  static private int[] bootFlags;

  public static void setBootFlags(int[] flags) {
    bootFlags = flags;
  }

  public static int[] getBootFlags() {
    return bootFlags;
  }

  /**
   * Per-slot link state: a masked String until first resolved, then the resolved Class, Method or
   * Field. A slot index must be 0 to 4.
   */
  private static final Object[] linkCache = new Object[5];

  /**
   * Unmasked text per slot. A preset entry makes decodeStringSlot return that slot without
   * unmasking.
   */
  private static final String[] stringCache = new String[5];

  static {
    // Must run before any resolve call, because every lookup reads the slots filled here.
    initCaches();
    if (getBootFlags() == null) {
      setBootFlags(new int[2]);
    }
  }

  private static void initCaches() {
    Object[] tmp = linkCache;
    tmp[0] = "";
    // Slot 1 holds a Class rather than a String, so resolveClass returns it directly.
    tmp[1] = int.class;
    SceneController.stringCache[1] = "java/lang/Integer";
    tmp[2] = "";
    tmp[3] = "";
    tmp[4] = "";
  }

  /**
   * Re-running updateAll gives the new child the current expansion state and scrolls to the top.
   */
  public void subscribe(InvitePanel sv) {
    synchronized (subscriptions) {
      subscriptions.put(sv.getInvite(), sv);
      addChild(sv);
      updateAll();
    }
  }

  public void unsubscribe(InvitePanel sv) {
    synchronized (subscriptions) {
      subscriptions.remove(sv.getInvite());
      removeChild(sv);
      updateAll();
    }
  }

  /**
   * Returns quietly when no panel is registered for the invite. Calling unsubscribe while holding
   * the lock works because Java monitors are reentrant.
   */
  public void unsubscribeKey(Invite g) {
    synchronized (subscriptions) {
      InvitePanel sv = subscriptions.get(g);
      if (sv == null)
        return;
      unsubscribe(sv);
    }
  }

  /**
   * Cell 0 caches either the linked CallSite or the LinkageError from linking. Once an error is
   * stored, every later call rethrows it.
   */
  private static String stringConstant(int bsmIndex, long nt) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
    if (cell == null) {
      try {
        // site checks that the bootstrap returned a CallSite whose target type equals the (int,
        // long) to String type.
        cell = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringConstantType()), null);
      }
      catch (LinkageError err) {
        cell = CallSiteLinkage.keep(0, null, err);
      }
    }
    try {
      // invokeExact needs the exact static types, which is why the arguments are int and long and
      // the result is cast to String.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(bsmIndex, nt);
    }
    catch (Throwable th) {
      // Any Throwable from the target is rethrown unchanged, without being wrapped.
      throw CallSiteLinkage.pass(th);
    }
  }

  // Creates a mutable call site whose target resolves the real member on first use.
  private static CallSite bootstrapCallSite(Lookup caller, String name, MethodType type) {
    MutableCallSite cs = new MutableCallSite(type);
    try {
      MethodHandle bf = invokeHandle();
      // asCollector packs the call's arguments into one Object[]. insertArguments then puts
      // caller, site, name and type in front so the handle matches invokeType, and
      // explicitCastArguments brings it back to the site's own type.
      cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
          bf.asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type), type));
      return cs;
    }
    catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  // The last argument carries the encoded member reference; the call site is relinked to the resolved handle.
  private static Object linkCallSite(Lookup caller, MutableCallSite cs, String name, MethodType type,
                                     Object[] ops) {
    try {
      // The last argument of every such call must be a boxed long holding the member reference.
      long nt = ((Long) ops[ops.length - 1]).longValue();

      MethodHandle fh = createHandle(caller, cs, name, type, nt);
      // Relinking means later calls go straight to the resolved member. The next line still
      // finishes this first call by spreading all arguments, trailing long included, into the new
      // handle.
      cs.setTarget(MethodHandles.explicitCastArguments(fh, type));
      return fh.asSpreader(Object[].class, ops.length).invoke(ops);
    }
    catch (Throwable h) {
      throw rethrowUnchecked(h);
    }
  }

  /**
   * On first use the slot's unmasked text is loaded with Class.forName and the Class replaces the
   * String. Later calls return the cached Class.
   */
  private static Class resolveClass(long data) {
    String name = null;
    int tagIndex = SceneController.decodeStringSlot(data);
    Object val = SceneController.linkCache[tagIndex];
    try {
      if (val instanceof String) {
        name = SceneController.stringCache[tagIndex];
        Class ref = Class.forName(name);
        SceneController.linkCache[tagIndex] = ref;
        return ref;
      }
    }
    catch (Exception e) {
      // Only the exception's text is kept; the cause is not attached.
      throw new RuntimeException(e.toString());
    }
    return ((Class) val);
  }

  // The top bits of data select the slot; the remaining bits form the XOR key for its masked string.
  private static int decodeStringSlot(long data) {
    // The top 18 bits give the slot index.
    int index = (int) (data >>> 46);
    // Each slot is unmasked at most once; later calls return early here.
    if (stringCache[index] != null) {
      return index;
    }
    Object src = linkCache[index];
    // A slot that already holds a non-String object is left alone, and its index is returned with
    // no text cached.
    if (src instanceof String) {
      // Bits 42 to 47 pick the offset from the table; mode 63 falls through to the default.
      int mode = (int) ((data >>> 42) & 0x3f);
      long offset = data;
      switch (mode) {
        case 0:
          offset = 0x1fL;
          break;
        case 1:
          offset = 0x23L;
          break;
        case 2:
          offset = 0x21L;
          break;
        case 3:
          offset = 0x34L;
          break;
        case 4:
          offset = 0x30L;
          break;
        case 5:
          offset = 0x3fL;
          break;
        case 6:
          offset = 0x03L;
          break;
        case 7:
          offset = 0x02L;
          break;
        case 8:
          offset = 0x26L;
          break;
        case 9:
          offset = 0x14L;
          break;
        case 10:
          offset = 0x1cL;
          break;
        case 11:
          offset = 0x2eL;
          break;
        case 12:
          offset = 0x28L;
          break;
        case 13:
          offset = 0x08L;
          break;
        case 14:
          offset = 0x0aL;
          break;
        case 15:
          offset = 0x29L;
          break;
        case 16:
          offset = 0x19L;
          break;
        case 17:
          offset = 0x13L;
          break;
        case 18:
          offset = 0x3bL;
          break;
        case 19:
          offset = 0x1aL;
          break;
        case 20:
          offset = 0x0dL;
          break;
        case 21:
          offset = 0x3cL;
          break;
        case 22:
          offset = 0x35L;
          break;
        case 23:
          offset = 0x06L;
          break;
        case 24:
          offset = 0x1bL;
          break;
        case 25:
          offset = 0x04L;
          break;
        case 26:
          offset = 0x07L;
          break;
        case 27:
          offset = 0x17L;
          break;
        case 28:
          offset = 0x00L;
          break;
        case 29:
          offset = 0x16L;
          break;
        case 30:
          offset = 0x37L;
          break;
        case 31:
          offset = 0x25L;
          break;
        case 32:
          offset = 0x0cL;
          break;
        case 33:
          offset = 0x3dL;
          break;
        case 34:
          offset = 0x20L;
          break;
        case 35:
          offset = 0x0fL;
          break;
        case 36:
          offset = 0x05L;
          break;
        case 37:
          offset = 0x1eL;
          break;
        case 38:
          offset = 0x01L;
          break;
        case 39:
          offset = 0x12L;
          break;
        case 40:
          offset = 0x36L;
          break;
        case 41:
          offset = 0x2fL;
          break;
        case 42:
          offset = 0x0bL;
          break;
        case 43:
          offset = 0x1dL;
          break;
        case 44:
          offset = 0x33L;
          break;
        case 45:
          offset = 0x31L;
          break;
        case 46:
          offset = 0x2aL;
          break;
        case 47:
          offset = 0x2bL;
          break;
        case 48:
          offset = 0x2dL;
          break;
        case 49:
          offset = 0x2cL;
          break;
        case 50:
          offset = 0x32L;
          break;
        case 51:
          offset = 0x18L;
          break;
        case 52:
          offset = 0x15L;
          break;
        case 53:
          offset = 0x24L;
          break;
        case 54:
          offset = 0x11L;
          break;
        case 55:
          offset = 0x22L;
          break;
        case 56:
          offset = 0x3eL;
          break;
        case 57:
          offset = 0x0eL;
          break;
        case 58:
          offset = 0x10L;
          break;
        case 59:
          offset = 0x09L;
          break;
        case 60:
          offset = 0x39L;
          break;
        case 61:
          offset = 0x3aL;
          break;
        case 62:
          offset = 0x38L;
          break;
        default:
          offset = 0x27L;
          break;
      }
      // Takes six 7-bit groups from bits 35 down to 0, subtracts the offset from each and wraps
      // into 0..127. For example, a group of 0x10 with offset 0x1f gives -15, which becomes 113.
      int[] key = new int[6];
      for (int i = 0; i < 6; i++) {
        int k = (int) ((data >>> (0x7L * (5 - i))) & 0x7f) - (int) offset;
        if (k < 0) {
          k = 128 + k;
        }
        key[i] = k;
      }
      char[] sq = ((String) src).toCharArray();
      // The six key values repeat along the text. A zero key value stops the loop, so characters
      // from that position on stay as they were.
      for (int i = 0; i < sq.length; i++) {
        int k = key[i % key.length];
        if (k == 0) {
          break;
        }
        sq[i] = (char) (sq[i] ^ k);
      }
      stringCache[index] = new String(sq);
    }
    return index;
  }

  /**
   * An immutable result for one of three shared cells: 0 holds the stringConstant call site, 1 the
   * bootstrap handle and 2 the invoke handle. Each cell holds either a value or a LinkageError.
   */
  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int key, Object value, LinkageError error) {
      // compareAndSet lets the first stored result win when threads race. Returning the cell's
      // current content gives every thread that same value or error.
      cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
      return cells.get(key);
    }

    /**
     * A stored error is thrown again on every call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The bootstrap must take at least two parameters with Lookup first. Its result is passed
     * through identity of the Class in ops[2], which casts it to that type.
     */
    static Object constant(MethodHandle bsm, Object ... ops) {
      try {
        Object rv;
        if (bsm.type().parameterCount() < 2 ||
            bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        rv = bsm.invokeWithArguments(ops);
        return MethodHandles.identity((Class<?>) ops[2]).invoke(rv);
      }
      catch (Error e) {
        // Errors pass through as they are; any other Throwable is wrapped in BootstrapMethodError.
        throw e;
      }
      catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    /**
     * ops[2] is the requested MethodType, and the target's type must equal it exactly.
     */
    static Object site(MethodHandle bsm, Object ... ops) {
      try {
        Object rv = bsm.invokeWithArguments(ops);
        if (!(rv instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) rv).getTarget().type().equals(ops[2])) {
          throw new WrongMethodTypeException();
        }
        return rv;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    /**
     * A LinkageError that is already the cause is returned as it is. Otherwise the checks run in
     * order and later matches replace the IncompatibleClassChangeError default; for example, a
     * NoSuchMethodException becomes a NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError err;
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError) e.getCause();
      }
      err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }
      err.initCause((e.getCause() == null) ? e : e.getCause());
      return err;
    }

    /**
     * Throws any Throwable without declaring it. The RuntimeException return type only lets
     * callers write throw pass(th); the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }
  }

  /**
   * Looks up a static method of this class with the bootstrap type, and caches the handle or the
   * failure in cell 1.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
    if (cell == null) {
      try {
        Lookup lkp = MethodHandles.lookup();
        cell = CallSiteLinkage.keep(1,
            lkp.findStatic(SceneController.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException err) {
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
      }
      catch (LinkageError err) {
        cell = CallSiteLinkage.keep(1, null, err);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType stringConstantType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        new Class[] { Lookup.class, String.class, MethodType.class });
  }

  /**
   * Same pattern as bootstrapHandle, for cell 2 and the invokeType signature that linkCallSite
   * has.
   */
  private static MethodHandle invokeHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
    if (cell == null) {
      try {
        Lookup lkp = MethodHandles.lookup();
        cell = CallSiteLinkage.keep(2,
            lkp.findStatic(SceneController.class, "", invokeType()), null);
      }
      catch (ReflectiveOperationException err) {
        cell = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(err));
      }
      catch (LinkageError err) {
        cell = CallSiteLinkage.keep(2, null, err);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(Object.class, new Class[] {
      Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    });
  }

  // Decoded form: owner, name, then each parameter type and finally the return type, separated by '\b'.
  private static Method resolveMethod(long data) {
    String name = null;
    int tagIndex = SceneController.decodeStringSlot(data);
    Object val = SceneController.linkCache[tagIndex];
    if (val instanceof String) {
      name = SceneController.stringCache[tagIndex];
      // The owner token is a base-36 long, which goes back through resolveClass.
      int fold = name.indexOf('\b');
      Class ref = SceneController.resolveClass(Long.parseLong(name.substring(0, fold), 36));
      int pos1 = ++fold;
      fold = name.indexOf('\b', pos1);
      String tagName = name.substring(pos1, fold);
      // Counts the type tokens after the name, and the last token is the return type. The text
      // must end with a separator: for owner, name, A, R followed by a trailing separator, times
      // is 2, paramCount is 1, A becomes the parameter type and R the return type.
      int times = -1;
      int pos2 = fold;
      do {
        times++;
        pos2++;
      }
      while ((pos2 = name.indexOf('\b', pos2)) > -1);
      int paramCount = times - 1;
      Class[] paramTypes = new Class[paramCount];
      Class retType = null;
      pos2 = fold + 1;
      for (int i = 0; i < times; i++, pos2 = fold + 1) {
        fold = name.indexOf('\b', pos2);
        retType = SceneController.resolveClass(Long.parseLong(name.substring(pos2, fold), 36));
        if (i < paramCount)
          paramTypes[i] = retType;
      }
      // First pass walks declared methods up the superclass chain to java.lang.Object.
      Class look = ref;
      while (true) {
        Method method = SceneController.findDeclaredMethod(look, tagName,
                retType, paramCount, paramTypes);
        if (method != null) {
          SceneController.linkCache[tagIndex] = method;
          return method;
        }
        if (look.getName().equals("java.lang.Object")) {
          break;
        }
        look = look.getSuperclass();
        if (look == null) {
          // When the superclass is null, for example for an interface, the search moves to a
          // fallback class from resolveClass and this pass stops.
          look = SceneController.resolveClass(276438175367647L);
          break;
        }
      }
      // Second pass checks each class's interfaces, and through findMethod their superinterfaces,
      // along the same chain.
      look = ref;
      while (true) {
        Class[] interfaces = look.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method = SceneController.findMethod(interfaces[i], tagName, retType, paramCount, paramTypes);
            if (method != null) {
              SceneController.linkCache[tagIndex] = method;
              return method;
            }
          }
        }
        if (look.getName().equals("java.lang.Object")) {
          break;
        }
        look = look.getSuperclass();
        if (look == null) {
          look = SceneController.resolveClass(276438175367647L);
        }
      }
      // Fails with the owner, return type, name and parameter list in the message.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException").append(" in ").append(ref.getName()).append(' ')
              .append(retType.getName()).append(' ').append(tagName).append('(');
      int i = 0;
      while (i < paramCount) {
        sb.append(paramTypes[i].getName());
        if (++i < paramCount) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    // Slot already resolved by an earlier call.
    return (Method) val;
  }

  // Decoded form: owner, name and field type, separated by '\b'.
  private static Field resolveField(long data) {
    int tagIndex = SceneController.decodeStringSlot(data);
    Object val = SceneController.linkCache[tagIndex];
    if (val instanceof String) {
      String name = SceneController.stringCache[tagIndex];
      // Owner and name tokens end with a separator. The type token runs to the end of the text
      // with no trailing separator.
      int pos1 = name.indexOf('\b');
      int pos2 = pos1;
      Class ref = SceneController.resolveClass(Long.parseLong(name.substring(0, pos2), 36));
      pos1 = ++pos2;
      pos2 = name.indexOf('\b', pos1);
      String tagName = name.substring(pos1, pos2);
      pos1 = ++pos2;
      Class tagType = SceneController.resolveClass(Long.parseLong(name.substring(pos1), 36));
      Class look = ref;
      // At each level the declared fields are checked before the interface fields, walking up to
      // java.lang.Object.
      while (true) {
        Field result = findDeclaredField(look, tagName,
                tagType);
        if (result != null) {
          SceneController.linkCache[tagIndex] = result;
          return result;
        }
        Class[] interfaces = look.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field field = SceneController.findField(interfaces[i], tagName, tagType);
            if (field != null) {
              SceneController.linkCache[tagIndex] = field;
              return field;
            }
          }
        }
        if (look.getName().equals("java.lang.Object")) {
          break;
        }
        look = look.getSuperclass();
        if (look == null) {
          look = SceneController.resolveClass(276438175367647L);
        }
      }
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException").append(" in ").append(ref.getName()).append(' ')
              .append(tagType.getName()).append(' ').append(tagName);
      throw new RuntimeException(sb.toString());
    }
    return (Field) val;
  }

  // The first character of name selects the kind of handle: field access for F/t/X/I, otherwise a method call.
  private static MethodHandle createHandle(Lookup caller, MutableCallSite cs, String name,
                                           MethodType type, long data) {
    MethodHandle tn;
    Class declClass;
    Field field = null;
    Method method = null;
    String memberName;
    MethodType methodType;
    Class fieldType;
    try {
      char ft = name.charAt(0);
      // 'N' gives a virtual call, 'l' a static call, and any other letter a special call with the
      // declaring class as caller.
      if (ft != 'F' && ft != 't' && ft != 'X' && ft != 'I') {
        method = resolveMethod(data);
        declClass = method.getDeclaringClass();
        memberName = method.getName();
        methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (ft == 'N') {
          tn = caller.findVirtual(declClass, memberName, methodType);
        }
        else if (ft == 'l') {
          tn = caller.findStatic(declClass, memberName, methodType);
        }
        else {
          tn = caller.findSpecial(declClass, memberName, methodType, declClass);
        }

      }
      else {
        field = resolveField(data);
        declClass = field.getDeclaringClass();
        memberName = field.getName();
        fieldType = field.getType();
        if (ft == 'F') {
          tn = caller.findGetter(declClass, memberName, fieldType);
        }
        else if (ft == 't') {
          tn = caller.findSetter(declClass, memberName, fieldType);
        }
        else if (ft == 'X') {
          tn = caller.findStaticGetter(declClass, memberName, fieldType);
        }
        else {
          tn = caller.findStaticSetter(declClass, memberName, fieldType);
        }

      }

      // Drops a long at the last position, so the handle accepts and ignores the trailing
      // reference argument that every call site passes.
      tn = MethodHandles.dropArguments(tn, type.parameterCount() - 1, long.class);
      return tn;
    }
    catch (Exception e) {
      // The message names the exception class and the resolved member, but the exception itself is
      // not attached as the cause.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
              .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
              .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * Checks the type's own fields, then its superinterfaces depth-first, and returns the first
   * match.
   */
  private static Field findField(Class decl, String name, Class type) {
    Field result = findDeclaredField(decl, name, type);
    if (result != null) {
      return result;
    }
    Class[] interfaces = decl.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field field = SceneController.findField(interfaces[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Requires the same name, the identical return type and identical parameter types in order;
   * subtypes do not match. With paramCount 0 the first method with that name and return type is
   * returned.
   */
  private static Method findDeclaredMethod(Class decl, String name, Class retType, int paramCount,
                                           Class[] paramTypes) {
    Method[] methods = decl.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == retType) {
        Class[] ptypes = method.getParameterTypes();
        if (ptypes.length == paramCount) {
          int matched = 0;
          while (true) {
            if (matched >= paramCount) {
              return method;
            }
            if (ptypes[matched] != paramTypes[matched]) {
              break;
            }
            matched++;
          }
        }
      }
    }
    return null;
  }

  /**
   * Checks declared methods first, then superinterfaces depth-first; the first match wins.
   */
  private static Method findMethod(Class decl, String name, Class retType, int paramCount,
                                   Class[] paramTypes) {
    Method result = findDeclaredMethod(decl, name, retType, paramCount, paramTypes);
    if (result != null) {
      return result;
    }
    Class[] interfaces = decl.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method method = SceneController.findMethod(interfaces[i], name, retType, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Matches on name and identical field type only.
   */
  private static Field findDeclaredField(Class decl, String name, Class type) {
    Field[] fields = decl.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  /**
   * Same unchecked rethrow as CallSiteLinkage.pass.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
    throw (T) th;
  }

}
