/*
 * Shows a one-row strip of condition chips for a RuleGroup2, led by a button that opens a search
 * overlay. Picking an entry in the overlay adds a condition and its chip, and toggling an entry
 * removes them again. The static helpers turn packed long handles into text held in two five-slot
 * arrays. They resolve that text to classes, fields and methods, caching each result in the slot
 * it came from. A call-site bootstrap links method handles on first use and then retargets the
 * site, and CallLinkage cells keep the first linking outcome, whether a value or an error.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class ListPanel extends BoundedValue {

  /**
   * Decoded text per slot, null until decode fills it; the slot index comes from the top bits of a
   * handle.
   */
  private final static String[] decodedStrings = new String[5];
  /**
   * Each slot holds either the still-encoded String or, once resolved, the Class, Field or Method;
   * the resolvers use an instanceof String test to tell the two apart.
   */
  private final static Object[] cache = new Object[5];

  static {
    cache[0] = "";
    // Slot 1 is resolved in advance and its text is already set, so decode returns at once and
    // resolveClass hands back int.class directly.
    cache[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  /**
   * Decodes the slot named by the handle's top bits in place and returns that slot index. A slot
   * that is already decoded or already resolved is returned untouched.
   */
  private static int decode(long handle) {
    // Bits 46 and up give the slot; only values 0 to 4 fit the arrays, and any other value throws
    // ArrayIndexOutOfBoundsException.
    int hash = (int) (handle >>> 46);
    if (decodedStrings[hash] != null)
      return hash;
    Object lookup = cache[hash];
    if (!(lookup instanceof String))
      return hash;
    int index = 0;
    char[] period = ((String)lookup).toCharArray();
    // Bits 42 to 47 (six bits, 0 to 63) pick an offset from this table; the default branch covers
    // 63.
    switch ((int) (handle >>> 42 & 0x3f)) {
      case 0:
        index = 20;
        break;
      case 1:
        index = 62;
        break;
      case 2:
        index = 21;
        break;
      case 3:
        index = 29;
        break;
      case 4:
        index = 3;
        break;
      case 5:
        index = 19;
        break;
      case 6:
        index = 41;
        break;
      case 7:
        index = 17;
        break;
      case 8:
        index = 36;
        break;
      case 9:
        index = 0;
        break;
      case 10:
        index = 46;
        break;
      case 11:
        index = 30;
        break;
      case 12:
        index = 4;
        break;
      case 13:
        index = 11;
        break;
      case 14:
        index = 2;
        break;
      case 15:
        index = 9;
        break;
      case 16:
        index = 50;
        break;
      case 17:
        index = 60;
        break;
      case 18:
        index = 40;
        break;
      case 19:
        index = 15;
        break;
      case 20:
        index = 53;
        break;
      case 21:
        index = 22;
        break;
      case 22:
        index = 32;
        break;
      case 23:
        index = 37;
        break;
      case 24:
        index = 57;
        break;
      case 25:
        index = 51;
        break;
      case 26:
        index = 10;
        break;
      case 27:
        index = 34;
        break;
      case 28:
        index = 7;
        break;
      case 29:
        index = 27;
        break;
      case 30:
        index = 61;
        break;
      case 31:
        index = 14;
        break;
      case 32:
        index = 6;
        break;
      case 33:
        index = 43;
        break;
      case 34:
        index = 52;
        break;
      case 35:
        index = 13;
        break;
      case 36:
        index = 47;
        break;
      case 37:
        index = 18;
        break;
      case 38:
        index = 33;
        break;
      case 39:
        index = 63;
        break;
      case 40:
        index = 31;
        break;
      case 41:
        index = 55;
        break;
      case 42:
        index = 26;
        break;
      case 43:
        index = 58;
        break;
      case 44:
        index = 38;
        break;
      case 45:
        index = 23;
        break;
      case 46:
        index = 39;
        break;
      case 47:
        index = 5;
        break;
      case 48:
        index = 35;
        break;
      case 49:
        index = 56;
        break;
      case 50:
        index = 28;
        break;
      case 51:
        index = 42;
        break;
      case 52:
        index = 59;
        break;
      case 53:
        index = 54;
        break;
      case 54:
        index = 44;
        break;
      case 55:
        index = 1;
        break;
      case 56:
        index = 45;
        break;
      case 57:
        index = 48;
        break;
      case 58:
        index = 8;
        break;
      case 59:
        index = 12;
        break;
      case 60:
        index = 49;
        break;
      case 61:
        index = 24;
        break;
      case 62:
        index = 16;
        break;
      default:
        index = 25;
    }
    // The lowest 42 bits supply six 7-bit key groups, which the loop below shifts down by the
    // chosen offset.
    int[] cycle = new int[6];
    for (int i = 0; i < 6; i++) {
      // Group i is taken from bits 7*(5-i) to 7*(5-i)+6, so cycle[0] comes from bits 35 to 41 and
      // cycle[5] from bits 0 to 6.
      int low = (int) ((handle >>> 7*(5-i)) & 0x7f);
      // Subtracting the offset wraps back into 0 to 127; for example, a group of 5 with an offset
      // of 20 gives 5-20 = -15, then -15+128 = 113.
      cycle[i] = (low -= index) < 0 ? low += (1 << 7) : low;
    }
    for (int i = 0; i < period.length; i++) {
      int key = cycle[i%cycle.length];
      // A zero key ends the XOR early, so the remaining characters stay as stored.
      if (key == 0)
        break;
      period[i] ^= key;
    }
    // The cache slot still holds the String, which is how the resolvers know the slot is decoded
    // but not yet resolved.
    decodedStrings[hash] = new String(period);
    return hash;
  }

  /**
   * Links a call site into cell 0 on first use, through the bootstrap handle in cell 1. It then
   * invokes the site's target with (hash, handle) and casts the result to String. Anything the
   * target throws is rethrown unchecked.
   */
  private static String decodeString(int hash, long handle) {
    CallLinkage c = CallLinkage.cells.get(0);
    if (c == null) {
      try {
        // link calls the bootstrap with this class's lookup, a name and the (int,long)String type,
        // and rejects a site whose target type differs from that type.
        c = CallLinkage.store(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(),"",decodeStringType()), null);
      } catch (LinkageError e) {
        // Storing the error means linking is tried once; every later get on this cell rethrows the
        // same error.
        c = CallLinkage.store(0, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) c.get()).getTarget().invokeExact(hash, handle);
    } catch (Throwable e) {
      throw CallLinkage.sneaky(e);
    }
  }

  /**
   * Finds a static method of this class with the bootstrap signature and keeps it in cell 1. A
   * reflective failure is turned into the matching LinkageError, and that error is stored for
   * later callers.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallLinkage c = CallLinkage.cells.get(1);
    if (c == null) {
      try {
        c = CallLinkage.store(1, MethodHandles.lookup().findStatic(ListPanel.class,"",bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        c = CallLinkage.store(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        c = CallLinkage.store(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) c.get();
  }

  /**
   * Builds (Lookup, String, MethodType)CallSite, the signature that bootstrap below has.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] args = null;
    int i = -1;
    {args = new Class<?>[3]; i = 0;}
    args[i++] = MethodHandles.Lookup.class;
    args[i++] = String.class;
    args[i++] = MethodType.class;
    return MethodType.methodType(CallSite.class, args);
  }

  /**
   * Builds (int, long)String, the type the site in decodeString must have.
   */
  private static java.lang.invoke.MethodType decodeStringType() {
    Class<?>[] args = null;
    int i = -1;
    {args = new Class<?>[2]; i = 0;}
    args[i++] = int.class;
    args[i++] = long.class;
    return MethodType.methodType(String.class, args);
  }

  /**
   * Like bootstrapHandle, but for cell 2 and the invokeTarget signature; bootstrap binds this
   * handle into every site it creates.
   */
  private static java.lang.invoke.MethodHandle invokerHandle() {
    CallLinkage c = CallLinkage.cells.get(2);
    if (c == null) {
      try {
        c = CallLinkage.store(2, MethodHandles.lookup().findStatic(ListPanel.class,"", invokerType()), null);
      } catch (ReflectiveOperationException e) {
        c = CallLinkage.store(2, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        c = CallLinkage.store(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) c.get();
  }

  /**
   * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, which matches
   * invokeTarget.
   */
  private static java.lang.invoke.MethodType invokerType() {
    Class<?>[] args = null;
    int i = -1;
    {args = new Class<?>[5]; i = 0;}
    args[i++] = MethodHandles.Lookup.class;
    args[i++] = MutableCallSite.class;
    args[i++] = String.class;
    args[i++] = MethodType.class;
    args[i++] = Object[].class;
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Owner passed on to the search panel, whose getState().getSource() supplies its entries.
   */
  private final EntityNode context;
  /**
   * Model of the conditions that the chips show; chips and conditions are added and removed
   * together.
   */
  private final RuleGroup2 items;

  /**
   * Fixed at 14 units high and not resizable. Only the leading button is added here; chips are
   * added later through showItem.
   */
  public ListPanel(EntityNode context, RuleGroup2 items, double width) {
    super(width, 14.0);
    this.context = context;
    this.items = items;
    setResizable(false);
    final BoxShape button = new BoxShape(decodeString(9265, 348788708466851L), 7.0, 7.0, 14.0, 14.0, Palette.foreground, Palette.accent, null);
    button.setGradient(Palette.primary, Palette.secondary);
    button.setCenteredHorizontally(true);
    button.setCenteredVertically(true);
    button.setOnClick(() -> {
      // The current condition texts go to the search panel as its filter list.
      final List<String> filter = new ArrayList<>();
      for (TextValue set : items.getConditions()) {
        filter.add(set.getText());
      }
      final SearchPanel search = new SearchPanel(context, true, context.getState().getSource(), filter, (entry) -> {
        // A null pick is ignored; otherwise the condition is added to the model before its chip,
        // so findHolder can match it later.
        if (entry != null) {
          final TextValue term = new TextValue();
          term.load(entry);
          items.addCondition(term);
          showItem(term);
        }
      });
      search.setOnToggle((entry) -> {
        // Looks up the condition by the entry's key, or by its value's label when the key is null.
        final TextValue item = items.findCondition(entry.getKey() != null ? entry.getKey() : entry.getValue().getLabel());
        // Either lookup can come up empty, for example when the entry was never added; the toggle
        // then does nothing.
        if (item == null) {
          return;
        }
        final StatusIndicator assoc = findHolder(item);
        if (assoc == null) {
          return;
        }
        removeItem(assoc);
      });
      // The overlay is anchored to the button, set to manual placement, reset, then attached to
      // the root before the listener is added.
      final Callout overlay = ModuleManager2.addComponent(button, search, Callout.class);
      overlay.setAutoPlace(false);
      overlay.reset();
      overlay.attach(getRoot(), overlay);
      overlay.addListener(new DialogListener(this, overlay));
    });
    // Wraps the button with 3-unit side values, so it sits just inside the strip's edges.
    add(
      new ShapeBody(
        3,
        0,
        3,
        0,
        button), new Object[0]);
  }

  /**
   * Appends a chip for the given condition with a click handler bound to this panel. It does not
   * touch the model, so callers add the condition themselves, and calling it twice gives two
   * chips.
   */
  public void showItem(TextValue item) {
    final StatusIndicator units = new StatusIndicator(item);
    units.addListener(new ItemClickHandler(this, units));
    final ShapeBody child = new ShapeBody(
      0,
      0,
      0,
      0,
      units
    );
    addChildren(new Component2[] {child});
  }

  /**
   * Returns the first chip whose host equals the item, skipping children that are not ShapeBody or
   * hold no StatusIndicator; returns null if none matches.
   */
  @Nullable
  public StatusIndicator findHolder(TextValue item) {
    for (Component2 body : getChildren()) {
      if (!(body instanceof ShapeBody))
        continue;
      final StatusIndicator units = ((ShapeBody)body).getPart(StatusIndicator.class);
      if (units == null || !item.equals(units.getHost()))
        continue;
      return units;
    }
    return null;
  }

  /**
   * Drops the chip's condition from the model, then removes every ShapeBody child that holds this
   * chip. The matches are collected first so that the child list is not changed while it is being
   * iterated.
   */
  public void removeItem(StatusIndicator units) {
    final List<Component2> toRemove = new ArrayList<>();
    items.removeCondition(units.getHost());
    for (Component2 action : getChildren()) {
      if (!(action instanceof ShapeBody))
        continue;
      final StatusIndicator assigned = ((ShapeBody)action).getPart(StatusIndicator.class);
      if (units.equals(assigned)) {
        toRemove.add(action);
      }
    }
    for (Component2 action : toRemove) {
      removeChild(action);
    }
  }

  @Override
  public void draw() {
    super.draw();
    // The glow is drawn after the base drawing so it lies on top, and it is made 2 units taller
    // than the panel.
    RenderUtils.drawRoundedRectGlow(getX(), getY(), getWidth(), getHeight()+2, Palette.glow, 2f, 0.75f, 1f);
  }

  /**
   * Declared fields only, matched on exact name and exact type, with no subtype matching; returns
   * null if none matches.
   */
  private static Field matchField(Class<?> owner, String fieldName, Class<?> fieldType) {
    for (Field field : owner.getDeclaredFields()) {
      if (field.getName().equals(fieldName) && field.getType() == fieldType)
        return field;
    }
    return null;
  }

  /**
   * Declared methods only, with exact return type and parameter types; a mismatched parameter
   * jumps to the next candidate through the label.
   */
  private static Method matchMethod(Class<?> owner, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    candidates:
    for (Method method : owner.getDeclaredMethods()) {
      if (!method.getName().equals(methodName))
        continue;
      if (method.getReturnType() != returnType)
        continue;
      Class<?>[] paramTypes = method.getParameterTypes();
      if (paramTypes.length != parameterCount)
        continue;
      for (int i = 0; i < parameterCount; i++) {
        if (paramTypes[i] != parameterTypes[i])
          continue candidates;
      }
      return method;
    }
    return null;
  }

  /**
   * The decoded text holds a base-36 owner handle, a name and a base-36 type handle, separated by
   * character code 8. The search checks each class, then its interfaces depth-first, then moves to
   * the superclass. It throws a RuntimeException after java.lang.Object, and caches the Field in
   * the slot that held the String.
   */
  private static Field resolveField(long env) {
    final int hash = decode(env);
    final Object lookup = cache[hash];
    if (!(lookup instanceof String))
      return (Field) lookup;
    final String encoded = decodedStrings[hash];
    int split0 = encoded.indexOf(8);
    final Class<?> owner = resolveClass(Long.parseLong(encoded.substring(0, split0),36));
    int split1 = encoded.indexOf(8,split0+1);
    final String fieldName = encoded.substring(split0+1,split1);
    final Class<?> fieldType = resolveClass(Long.parseLong(encoded.substring(split1+1),36));
    Field field = null;
    for (Class<?> search = owner;;) {
      // Find field from class first
      field = matchField(search,fieldName,fieldType);
      if (field != null)
        break;
      // Find field from interfaces
      Class<?>[] interfaces = search.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          field = findInterfaceField(interfaces[i],fieldName,fieldType);
          if (field != null)
            break;
        }
      }
      if (field != null)
        break;
      // Find field from superclass
      if (search.getName().equals("java.lang.Object")) {
        final StringBuffer msg = new StringBuffer();
        msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
        msg.append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(msg.toString());
      }
      search = search.getSuperclass();
      // getSuperclass is null for interfaces and primitives, so the walk continues from the class
      // resolved from a fixed handle.
      if (search == null)
        search = resolveClass(279845912167952L);
    }
    cache[hash] = field;
    return field;
  }

  /**
   * After the owner and the name, each type field is followed by a separator, and the last field
   * is the return type. For "Owner·name·P·R·" the count loop finds two separators after the name,
   * so count is 2 and parameterCount is 1. The class chain is searched first, then the interfaces
   * of each class on the way up, and the result is cached like resolveField's.
   */
  private static Method resolveMethod(long env) {
    final int hash = decode(env);
    final Object lookup = cache[hash];
    if (!(lookup instanceof String))
      return (Method) lookup;
    final String encoded = decodedStrings[hash];
    Method method = null;
    int split0 = encoded.indexOf(8);
    final Class<?> clazz = resolveClass(Long.parseLong(encoded.substring(0, split0),36));
    int split1 = encoded.indexOf(8,split0+1);
    final String methodName = encoded.substring(split0+1,split1);
    Class<?> returnType = null, param = null;
    int count = 0;
    for (int start = split1;;count++)
      if ((start = encoded.indexOf(8,start+1)) == -1)
        break;
    // The trailing separator is required: without it the last substring ends at -1 and throws.
    final int parameterCount = count - 1;
    final Class<?>[] parameterTypes = new Class<?>[parameterCount];
    for (int i = 0, sOffset = split1; i < count ; i++) {
      int offset = encoded.indexOf(8,sOffset+1);
      // Every type passes through returnType, so after the loop it holds the last field, the
      // return type.
      returnType = param = resolveClass(Long.parseLong(encoded.substring(sOffset+1,offset),36));
      if (i < parameterCount)
        parameterTypes[i] = param;
      sOffset = offset;
    }
    for (Class<?> search = clazz;;) {
      // Find method from class first
      method = matchMethod(search,methodName,returnType,parameterCount,parameterTypes);
      if (method != null)
        break;
      // Find method from superclass
      if (search.getName().equals("java.lang.Object"))
        break;
      search = search.getSuperclass();
      // With no superclass the chain search stops here, and the interface pass below starts again
      // from clazz.
      if (search == null) {
        search = resolveClass(279845912167952L);
        break;
      }
    }
    for (Class<?> search = clazz;method == null;) {
      // Find method from interface second
      final Class<?>[] interfaces = search.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
          method = findInterfaceMethod(interfaces[i],methodName,returnType,parameterCount,parameterTypes);
          if (method != null)
            break;
        }
      }
      if (method != null)
        break;
      // Find method from superclass last
      if (search.getName().equals("java.lang.Object")) {
        final StringBuffer msg = new StringBuffer();
        msg.append("NoSuchMethodException in ").append(clazz.getName()).append(' ');
        msg.append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterCount; i++) {
          msg.append(parameterTypes[i].getName());
          if (i+1 < parameterCount)
            msg.append(", ");
        }
        msg.append(')');
        throw new RuntimeException(msg.toString());
      }
      search = search.getSuperclass();
      if (search == null)
        search = resolveClass(279845912167952L);
    }
    cache[hash] = method;
    return method;
  }

  /**
   * Depth-first over the interface tree, checking each interface's own fields before the
   * interfaces it extends.
   */
  private static Field findInterfaceField(Class<?> root, String fieldName, Class<?> fieldType) {
    Field field = matchField(root,fieldName,fieldType);
    if (field != null)
      return field;
    Class<?>[] interfaces = root.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findInterfaceField(interfaces[i],fieldName,fieldType);
        if (field != null)
          return field;
      }
    }
    return null;
  }

  private static Method findInterfaceMethod(Class<?> root, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
    Method method = matchMethod(root,methodName,returnType,parameterCount,parameterTypes);
    if (method != null)
      return method;
    Class<?>[] interfaces = root.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findInterfaceMethod(interfaces[i],methodName,returnType,parameterCount,parameterTypes);
        if (method != null)
          return method;
      }
    }
    return null;
  }

  /**
   * Loads the decoded name with Class.forName and caches the Class. Any failure becomes a
   * RuntimeException carrying only the message, without the original cause.
   */
  private static Class<?> resolveClass(long env) {
    int hash = decode(env);
    Object lookup = cache[hash];
    Class<?> kls = null;
    try {
      // Attempt to get Class by its name
      if (lookup instanceof String) {
        kls = Class.forName(decodedStrings[hash]);
        // Cache the object for future gets
        cache[hash] = kls;
        return kls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // Return the cached Class
    return (Class<?>) lookup;
  }

  /**
   * Per-slot outcome of a lazy lookup: either a value or a LinkageError, never replaced once
   * stored.
   */
  private static final class CallLinkage {

    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    static CallLinkage store(int i, Object value, LinkageError error) {
      // The first store wins; a thread that loses the race gets the winner's cell, so every caller
      // sees the same outcome.
      cells.compareAndSet(i, null, new CallLinkage(value, error));
      return cells.get(i);
    }

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Runs a bootstrap handle and checks that it returns a CallSite whose target type equals
     * input[2]. Errors pass through as they are; any other throwable is wrapped in a
     * BootstrapMethodError.
     */
    static Object link(MethodHandle plan, Object... input) {
      try {
        Object result = plan.invokeWithArguments(input);
        if (!(result instanceof java.lang.invoke.CallSite))
          throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(input[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a handle with at least two parameters whose first is Lookup. The bootstrap result
     * is passed through identity on class input[2], which casts it to that class.
     */
    static Object constantOf(MethodHandle plan, Object... input) {
      try {
        if (plan.type().parameterCount() < 2 || plan.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class<?>) input[2]).invoke(plan.invokeWithArguments(input));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Reuses a LinkageError cause if there is one. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError to match the exception, with
     * IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        result = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException)
        result = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException)
        result = new NoSuchFieldError(error.getMessage());
      return (LinkageError) result.initCause(error.getCause() == null ? error : error.getCause());
    }

    /**
     * The unchecked cast lets any throwable escape without a throws clause; the RuntimeException
     * return type lets callers write throw sneaky(e).
     */
    @java.lang.SuppressWarnings("unchecked")
    static <T extends Throwable>RuntimeException sneaky(Throwable e) throws T { throw (T) e; }
  }

  private static HookException wrap(HookException t) {
    return t;
  }

  /**
   * The new site's first target gathers the call's arguments into an Object[] and hands them to
   * invokeTarget with the lookup, the site, the name and the type already bound. This defers
   * resolution until the first call.
   */
  private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
    MutableCallSite site = new MutableCallSite(t);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, t.parameterCount()), 0, l, site, n, t),t));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(""+" : "+n+" : "+t.toString(), e);
    }
  }

  /**
   * The last argument must be the long handle. The resolved handle replaces the site's target, so
   * later calls skip this method; the current call is then made with the arguments spread back
   * out.
   */
  private static Object invokeTarget(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite c, String n, java.lang.invoke.MethodType t, Object[] args) {
    try {
      java.lang.invoke.MethodHandle target = resolveHandle(l,c,n,t, (long) args[args.length-1]);
      c.setTarget(MethodHandles.explicitCastArguments(target,t));
      return target.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The name's first character picks the kind of access. Four codes give instance and static
   * getters and setters, 0xf4 gives a static call, 0xba a virtual call, and any other code a
   * special call.
   */
  private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite c, String n, java.lang.invoke.MethodType t, long env) {
    char control = n.charAt(0);
    java.lang.invoke.MethodHandle target = null;
    Field f = null;
    Method m = null;
    try {
      switch (control) {
        case (char) 0xcd:
        case (char) 0x42:
        case (char) 0x77:
        case (char) 0x6a:
          f = resolveField(env);
          Class<?> clazz0 = f.getDeclaringClass();
          String fieldName = f.getName();
          Class<?> fieldType = f.getType();
          switch (control) {
            case (char) 0xcd:
              target = l.findGetter(clazz0, fieldName, fieldType);
              break;
            case (char) 0x42:
              target = l.findSetter(clazz0, fieldName, fieldType);
              break;
            case (char) 0x77:
              target = l.findStaticGetter(clazz0, fieldName, fieldType);
              break;
            default:
              target = l.findStaticSetter(clazz0, fieldName, fieldType);
              break;
          }
          break;
        case (char) 0xba:
        case (char) 0xf4:
        default:
          m = resolveMethod(env);
          Class<?> clazz2 = m.getDeclaringClass();
          String methodName = m.getName();
          MethodType methodType = MethodType.methodType(m.getReturnType(),m.getParameterTypes());
          switch (control) {
            case (char) 0xf4:
              target = l.findStatic(clazz2, methodName, methodType);
              break;
            case (char) 0xba:
              target = l.findVirtual(clazz2, methodName, methodType);
              break;
            default:
              // findSpecial uses the declaring class as the caller, so the lookup needs private
              // access to that class, or it throws IllegalAccessException.
              target = l.findSpecial(clazz2, methodName, methodType, clazz2);
              break;
          }
          break;
      }
      // Appends an ignored long parameter so the handle still takes the trailing handle argument
      // that every call passes.
      return MethodHandles.dropArguments(target, t.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The failure message names the exception class and the field or method that was found, or "
      // null " if neither was.
      final StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName()).append(" : ");
      msg.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
      msg.append(" : ");
      msg.append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * Same unchecked-cast trick as sneaky, used by invokeTarget.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable m) throws T {
    throw (T) m;
  }
}
