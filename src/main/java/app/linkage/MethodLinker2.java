/*
 * Builds a settings list of anchored entries whose label texts come from linked string call sites,
 * and carries its own resolver that turns 64-bit keys into classes, methods and fields. A key's
 * top bits pick a slot in two parallel tables; decodeEntry XORs that slot's stored text into a
 * name, and resolveClass, resolveMethod and resolveField replace the slot with the reflected
 * object on first use. bootstrapCallSite creates a MutableCallSite that, on its first call, looks
 * up a getter, setter or invoker handle from the key and installs it as its new target.
 * CallSiteLinkage caches the bootstrap handles and call sites in numbered atomic cells so each is
 * linked once.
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
 * Subclass of SelectionManager whose constructor fills the list; all other members are static
 * helpers for name lookup and call-site linking.
 */
public class MethodLinker2 extends SelectionManager {
  /**
   * Per slot, either a String still to be resolved or the Class, Method or Field it became. A slot
   * counts as resolved exactly when it no longer holds a String.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Decoded text per slot, filled lazily by decodeEntry. A null entry means the slot has not been
   * decoded yet.
   */
  private static final String[] names = new String[5];

  static {
    // Fills the tables before any static lookup runs, because decodeEntry indexes them directly.
    initTables();
  }

  // Decodes the table entry chosen by the top bits of the key and returns its index.
  private static final int decodeEntry(long bits) {
    // The slot index is bits 46 and up, so it must be below 5 or the array access throws.
    long index = bits >>> 46;
    // Decoding runs once per slot. Later calls find the name cached, and a slot already holding a
    // reflected object is skipped.
    if(names[(int)index] == null) {
      Object entry = resolved[(int)index];
      if(entry instanceof String) {
        String encoded = (String)entry;
        int shift = 0;
        // Six bits starting at bit 42 pick a fixed offset from this table. Any value of 63 falls
        // through to the default.
        switch((int)(bits >>> 42 & (long)0x3f)) {
          case 0: shift = 56; break;
          case 1: shift = 8; break;
          case 2: shift = 0; break;
          case 3: shift = 19; break;
          case 4: shift = 15; break;
          case 5: shift = 1; break;
          case 6: shift = 60; break;
          case 7: shift = 17; break;
          case 8: shift = 24; break;
          case 9: shift = 39; break;
          case 10: shift = 12; break;
          case 11: shift = 55; break;
          case 12: shift = 3; break;
          case 13: shift = 21; break;
          case 14: shift = 7; break;
          case 15: shift = 61; break;
          case 16: shift = 51; break;
          case 17: shift = 53; break;
          case 18: shift = 28; break;
          case 19: shift = 47; break;
          case 20: shift = 22; break;
          case 21: shift = 40; break;
          case 22: shift = 9; break;
          case 23: shift = 4; break;
          case 24: shift = 54; break;
          case 25: shift = 20; break;
          case 26: shift = 34; break;
          case 27: shift = 10; break;
          case 28: shift = 58; break;
          case 29: shift = 13; break;
          case 30: shift = 62; break;
          case 31: shift = 36; break;
          case 32: shift = 26; break;
          case 33: shift = 11; break;
          case 34: shift = 14; break;
          case 35: shift = 57; break;
          case 36: shift = 44; break;
          case 37: shift = 5; break;
          case 38: shift = 31; break;
          case 39: shift = 35; break;
          case 40: shift = 25; break;
          case 41: shift = 49; break;
          case 42: shift = 43; break;
          case 43: shift = 42; break;
          case 44: shift = 33; break;
          case 45: shift = 59; break;
          case 46: shift = 48; break;
          case 47: shift = 46; break;
          case 48: shift = 16; break;
          case 49: shift = 50; break;
          case 50: shift = 37; break;
          case 51: shift = 27; break;
          case 52: shift = 52; break;
          case 53: shift = 32; break;
          case 54: shift = 38; break;
          case 55: shift = 18; break;
          case 56: shift = 23; break;
          case 57: shift = 30; break;
          case 58: shift = 6; break;
          case 59: shift = 63; break;
          case 60: shift = 2; break;
          case 61: shift = 45; break;
          case 62: shift = 41; break;
          default: shift = 29;
        }
        int offset = shift;
        // Six 7-bit groups are read from bit 35 down to bit 0, one per loop step, and each has the
        // offset subtracted.
        int keys[] = new int[6];
        for(int i = 0; i < 6; i++) {
          int key = (int)(bits >>> 7 * (5 - i) & (long)0x7f) - offset;
          // Negative results wrap into 0..127. For example, a group of 5 with offset 8 gives -3,
          // which becomes 125.
          keys[i] = key < 0 ? key + 128 : key;
        }
        char chars[] = encoded.toCharArray();
        for(int j = 0; j < chars.length; j++) {
          int key = keys[j % keys.length];
          // Characters are XORed with the keys in turn. A zero key stops the loop and leaves the
          // rest of the text unchanged.
          if(key != 0)chars[j] = (char)(chars[j] ^ key); else break;
        }
        names[(int)index] = new String(chars);
      }
    }
    return((int)index);
  }
  /**
   * Returns the class for a key, loading it by name with Class.forName on first use and caching it
   * in the slot. Any load failure becomes a RuntimeException carrying only the exception text.
   */
  private static final Class resolveClass(long bits) {
    Class type = null;
    int index = decodeEntry(bits);
    if(resolved[index] instanceof String) {
      try {
        resolved[index] = type = Class.forName(names[index]);
      } catch(Exception e) {
        throw new RuntimeException(e.toString());
      }
    } else {
      type = (Class)resolved[index];
    }
    return(type);
  }

  /**
   * Matches a field by exact name and exact type among the owner's own declared fields only, and
   * returns null when none matches.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field fields[] = owner.getDeclaredFields();
    for(Field field : fields) {
      if(field.getName().equals(name) && field.getType() == type) return(field);
    }
    return(null);
  }

  /**
   * Returns the first declared method with the same name, the identical return type and identical
   * parameter types in order, or null. Inherited methods are not examined.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class paramTypes[]) {
    Method methods[] = owner.getDeclaredMethods();
    candidates:
    for(Method method : methods) {
      if(method.getName().equals(name) && method.getReturnType() == returnType) {
        Class types[] = method.getParameterTypes();
        if(types.length == paramCount) {
          for(int k = 0; k < paramCount; k++) {
            // A single mismatched parameter moves straight on to the next candidate method.
            if(types[k] != paramTypes[k]) continue candidates;
          }
          return(method);
        }
      }
    }
    return(null);
  }

  /**
   * Depth-first search through the owner and then each of its superinterfaces in declaration
   * order, returning the first match found.
   */
  private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramCount, Class paramTypes[]) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if(method != null) return(method);
    Class interfaces[] = owner.getInterfaces();
    if(interfaces != null) {
      for(int k = 0; k < interfaces.length; k++) {
        Method found = findInterfaceMethod(interfaces[k], name, returnType, paramCount, paramTypes);
        if(found != null) return(found);
      }
    }
    return(null);
  }

  /**
   * Slot text has the form owner, separator, name, separator, then type keys that each end in a
   * '\b' separator. Every key is a base-36 long that is fed back into resolveClass.
   */
  private static Method resolveMethod(long bits) {
    int index = decodeEntry(bits);
    if(resolved[index] instanceof String) {
      String spec = names[index];
      // The owner key ends at the first '\b'. Text without one makes substring throw.
      int start = spec.indexOf('\b');
      String ownerKey = spec.substring(0, start);
      Class owner = resolveClass(Long.parseLong(ownerKey, 36));
      start++;
      int end = spec.indexOf('\b', start);
      String name = spec.substring(start, end);
      // count the type keys that follow the name; the last one is the return type
      int typeCount = -1;
      int pos = end;
      do {
        typeCount++;
        pos++;
      } while((pos = spec.indexOf('\b', pos)) > -1);
      int paramCount = typeCount - 1;
      Class paramTypes[] = new Class[paramCount];
      Class returnType = null;
      // For the text "A\bm\bB\bC\b", typeCount is 2, so B becomes the single parameter and C the
      // return type. Each key needs its trailing separator, or substring receives -1 and throws.
      int from = end + 1;
      for(int t = 0; t < typeCount; t++) {
        int next = spec.indexOf('\b', from);
        String typeKey = spec.substring(from, next);
        returnType = resolveClass(Long.parseLong(typeKey, 36));
        if(t < paramCount) paramTypes[t] = returnType;
        from = next + 1;
      }
      // First pass walks the owner's superclass chain for a declared match and stops at
      // java.lang.Object.
      Class current = owner;
      while(true) {
        Method found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
        if(found != null) {
          resolved[index] = found;
          return(found);
        }
        if(current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // When the chain ends without reaching Object, as it does for an interface owner, the
        // fixed key is resolved and the first pass ends.
        if(current == null) {
          resolveClass(218342593786444L);
          break;
        }
      }
      // Second pass searches the interfaces of every class in the chain. Matches from either pass
      // are cached in the slot.
      current = owner;
      Class interfaces[] = null;
      while(true) {
        if(null != (interfaces = current.getInterfaces())) {
          for(int k = 0; k < interfaces.length; k++) {
            Method found = findInterfaceMethod(interfaces[k], name, returnType, paramCount, paramTypes);
            if(found != null) {
              resolved[index] = found;
              return(found);
            }
          }
        }
        if(current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        // This pass continues from the class of the fixed key, so it still ends only at
        // java.lang.Object.
        if(current == null) {
          current = resolveClass(218342593786444L);
        }
      }
      // Neither pass matched, so the failure reports the owner, return type, name and parameter
      // type list.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for(int k = 0; k < paramCount; k++) {
        message.append(paramTypes[k].getName());
        if(k + 1 < paramCount) message.append(", ");
      }
      message.append(')');
      throw new RuntimeException(message.toString());

    } else {
      return((Method)resolved[index]);
    }
  }

  /**
   * Same depth-first interface search as findInterfaceMethod, applied to fields.
   */
  private static Field findInterfaceField(Class owner, String name, Class type) {
    Field field = findDeclaredField(owner, name, type);
    if(field != null) return(field);
    Class interfaces[] = owner.getInterfaces();
    if(interfaces != null) {
      for(int k = 0; k < interfaces.length; k++) {
        Field found = findInterfaceField(interfaces[k], name, type);
        if(found != null) return(found);
      }
    }
    return(null);
  }

  /**
   * Slot text is owner key, '\b', name, '\b', type key, with no trailing separator. At each level
   * of the superclass chain the declared fields are checked first, then the interface fields.
   */
  private static Field resolveField(long bits) {
    int index = decodeEntry(bits);
    if(resolved[index] instanceof String) {
      String spec = names[index];
      int start = spec.indexOf('\b');
      String ownerKey = spec.substring(0, start);
      Class owner = resolveClass(Long.parseLong(ownerKey, 36));
      start++;
      int end = spec.indexOf('\b', start);
      String name = spec.substring(start, end);
      // The type key runs from just after the second separator to the end of the text.
      Class type = resolveClass(Long.parseLong(spec.substring(++end), 36));
      Class current = owner;
      while(true) {
        Field field = findDeclaredField(current, name, type);
        if(field != null) {
          resolved[index] = field;
          return(field);
        }
        Class interfaces[] = current.getInterfaces();
        if(interfaces != null) {
          for(int k = 0; k < interfaces.length; k++) {
            Field found = findInterfaceField(interfaces[k], name, type);
            if(found != null) {
              resolved[index] = found;
              return(found);
            }
          }
        }
        // The walk fails only after java.lang.Object itself has been searched.
        if(current.getName().equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(message.toString());
        }
        current = current.getSuperclass();
        if(current == null) {
          current = resolveClass(218342593786444L);
        }
      }
    } else {
      return((Field)resolved[index]);
    }
  }

  /**
   * Initial target of every site built by bootstrapCallSite. It receives the site's arguments
   * packed into an array whose last element is the long key.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object args[]) {
    try {
      // Unboxing the last argument assumes the site type ends in a long parameter.
      MethodHandle handle = findHandle(lookup, site, kind, type, (long)args[args.length - 1]);
      // Relinking comes first, so every later call through the site goes straight to the resolved
      // handle.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Completes the current call with the same arguments, key included, because the handle drops
      // that trailing long.
      return(handle.asSpreader(Object[].class, args.length).invoke(args));
    } catch(Throwable thrown) {
      // Rethrows the original Throwable unchanged and unwrapped.
      throw rethrow(thrown);
    }
  }
  /**
   * The first character of kind selects the operation: 'l', '¥', 'B' and 'ñ' give instance get,
   * instance set, static get and static set on a resolved field; '¤' gives findVirtual, 'm' gives
   * findStatic, and any other character gives findSpecial.
   */
  private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long bits) {
    char mode = kind.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle handle = null;
    try {
      if(mode == 'l' || mode == '¥' || mode == 'B' || mode == 'ñ') {
        Class owner = null;
        String name = null;
        field = resolveField(bits);
        owner = field.getDeclaringClass();
        name = field.getName();
        Class fieldType = field.getType();
        if(mode == 'l') {
          handle = lookup.findGetter(owner, name, fieldType);
        } else if(mode == '¥') {
          handle = lookup.findSetter(owner, name, fieldType);
        } else if(mode == 'B') {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }
      } else {
        Class owner = null;
        String name = null;
        method = resolveMethod(bits);
        owner = method.getDeclaringClass();
        name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if(mode == '¤') {
          handle = lookup.findVirtual(owner, name, methodType);
        } else if(mode == 'm') {
          handle = lookup.findStatic(owner, name, methodType);
        } else {
          // Passes the owner as the special caller, which the lookup must be allowed to use.
          handle = lookup.findSpecial(owner, name, methodType, owner);
        }
      }
      // Adds a trailing ignored long parameter at the site type's last position, so the handle
      // accepts the key without using it.
      return(MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class));
    } catch(Exception e) {
      // The message names the exception class and whichever member was resolved, and shows " null
      // " if resolution itself failed.
      StringBuilder message = new StringBuilder();
      message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(message.toString());
    }
  }
  /**
   * Called with the lookup, a kind string and the site type, and returns a mutable site that links
   * lazily.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // Binds lookup, site, kind and type as the first four arguments, then collects all of the
      // site's own arguments into one array. explicitCastArguments adapts the Object return to the
      // site's type.
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
      return(site);
    } catch(Exception e) {
      throw new RuntimeException("" + " : " + kind + " : " + type.toString(),e);
    }
  }
  /**
   * Throws any Throwable without wrapping, including checked ones, because T is inferred as
   * unchecked. The RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Preloads slot 1 with a class and its name, so decodeEntry and resolveClass skip that slot.
   * Slots 0, 2, 3 and 4 hold texts still to be decoded.
   */
  private static void initTables() {
    resolved[0] = "";
    resolved[1] = int.class;
    names[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  public MethodLinker2() {
    // Each entry takes a module, an optional factory, label text from a linked string site and a
    // flag, and is anchored to the right or bottom edge. Every label call passes its own slot
    // number together with the same key.
    super(Constants.getConstant(1));
    addItem(new ModuleEntry(AppContext2.hudModule, new ToggleFactory(this, ToggleButton.class),linkedString0(2, 322774507870978L),"",true).anchor(Edge.RIGHT));
    addItem(new LabeledEntry(AppContext2.getModule(InventoryPanel2.class),linkedString3(3, 322774507870978L),linkedString4(4, 322774507870978L),false).labels(linkedString1(5, 322774507870978L),linkedString2(6, 322774507870978L)).anchor(Edge.RIGHT));
    addItem(new ModuleEntry(AppContext2.getModule(InventoryPanel2.class),new ActorFactory(this, ActorScene.class),linkedString5(7, 322774507870978L),linkedString6(8, 322774507870978L),false).anchor(Edge.BOTTOM));
    addItem(new ModuleEntry(AppContext2.getModule(InventoryPanel2.class),new ActivationFactory(this, ActivatableComponent.class),linkedString7(9, 322774507870978L),linkedString8(10, 322774507870978L),false).anchor(Edge.BOTTOM));
    addItem(new ModuleEntry(AppContext2.getModule(InventoryPanel2.class),new DeactivationFactory(this, ActivatableComponent.class),linkedString9(11, 322774507870978L),linkedString10(12, 322774507870978L),false).anchor(Edge.BOTTOM));
    addItem(new LabeledEntry(AppContext2.getModule(InventoryPanel2.class).getSlot(),linkedString11(13, 322774507870978L),"",true).anchor(Edge.RIGHT));
    addItem(new LabeledEntry(AppContext2.getModule(InventoryPanel2.class).getIcon(),linkedString14(14, 322774507870978L),linkedString15(15, 322774507870978L),false).labels(linkedString12(16, 322774507870978L),linkedString13(17, 322774507870978L)).anchor(Edge.RIGHT));
  }

  /**
   * Looks up the static bootstrap target once and caches it in cell 0. A failed lookup is cached
   * as well and is rethrown by get on every later call.
   */
  private static MethodHandle invokeBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    // A lookup failure is turned into a LinkageError subclass by failure, while a LinkageError is
    // stored as it is.
    if(linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(MethodLinker2.class, "", invokeBootstrapType()), null);
      } catch(ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
      } catch(LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    return((MethodHandle)linked.get());
  }

  /**
   * Parameter order matches invokeBootstrap: lookup, site, kind, type, packed arguments.
   */
  private static MethodType invokeBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return(MethodType.methodType(Object.class, parameters));
  }

  // Resolves the string call site stored in the given cell and invokes it.
  private static String linkedString(int cell, int slot, long bits) {
    // The first caller for a cell links the site through callSiteBootstrapHandle. When threads
    // race, keep ensures all of them use the same stored site.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(cell);
    if(linked == null) {
      try {
        linked = CallSiteLinkage.keep(cell, CallSiteLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = CallSiteLinkage.keep(cell, null, error);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) String, and
      // CallSiteLinkage.site checks that before the site is stored.
      return((String)((CallSite)linked.get()).getTarget().invokeExact(slot, bits));
    } catch(Throwable thrown) {
      // Passes any failure through unwrapped, checked exceptions included.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Uses cell 1. The other linkedStringN wrappers use cell N+2, and cells 0 and 2 hold the
   * bootstrap handles.
   */
  private static String linkedString0(int slot, long bits) {
    return(linkedString(1, slot, bits));
  }

  /**
   * Cached in cell 2 in the same way as invokeBootstrapHandle, with a bootstrap type of lookup,
   * name and type returning a CallSite.
   */
  private static MethodHandle callSiteBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if(linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(MethodLinker2.class, "", callSiteType()), null);
      } catch(ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch(LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    return((MethodHandle)linked.get());
  }

  private static MethodType callSiteType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return(MethodType.methodType(CallSite.class, parameters));
  }

  /**
   * Site type shared by every linkedString cell: slot number and key in, text out.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return(MethodType.methodType(String.class, parameters));
  }

  private static String linkedString1(int slot, long bits) {
    return(linkedString(3, slot, bits));
  }

  private static String linkedString2(int slot, long bits) {
    return(linkedString(4, slot, bits));
  }

  private static String linkedString3(int slot, long bits) {
    return(linkedString(5, slot, bits));
  }

  private static String linkedString4(int slot, long bits) {
    return(linkedString(6, slot, bits));
  }

  private static String linkedString5(int slot, long bits) {
    return(linkedString(7, slot, bits));
  }

  private static String linkedString6(int slot, long bits) {
    return(linkedString(8, slot, bits));
  }

  private static String linkedString7(int slot, long bits) {
    return(linkedString(9, slot, bits));
  }

  private static String linkedString8(int slot, long bits) {
    return(linkedString(10, slot, bits));
  }

  private static String linkedString9(int slot, long bits) {
    return(linkedString(11, slot, bits));
  }

  private static String linkedString10(int slot, long bits) {
    return(linkedString(12, slot, bits));
  }

  private static String linkedString11(int slot, long bits) {
    return(linkedString(13, slot, bits));
  }

  private static String linkedString12(int slot, long bits) {
    return(linkedString(14, slot, bits));
  }

  private static String linkedString13(int slot, long bits) {
    return(linkedString(15, slot, bits));
  }

  private static String linkedString14(int slot, long bits) {
    return(linkedString(16, slot, bits));
  }

  private static String linkedString15(int slot, long bits) {
    return(linkedString(17, slot, bits));
  }

  /**
   * Holds one linked value or the error its linking raised. Instances are immutable and shared
   * through the cells.
   */
  private static final class CallSiteLinkage {
    /**
     * Eighteen cells, indexed 0 to 17 by the callers above. A cell stays null until it is first
     * linked.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(18);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first result into a cell. Reading back afterwards makes a
      // losing thread adopt the winner's value or error.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return(cells.get(cell));
    }

    /**
     * Rethrows a stored error on every call, so a failed link fails again without being retried.
     */
    Object get() {
      if(error != null) throw error;
      return(value);
    }

    /**
     * Runs a call-site bootstrap with the given arguments, where arguments[2] is the expected
     * MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite)) throw new ClassCastException();
        // The site's target must have exactly the expected type, or callers using invokeExact
        // would fail later with a less clear error.
        if(!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return(made);
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Runs a bootstrap that returns a value and converts the result to the class given in
     * arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, with a Lookup first.
        if(bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
        if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return(MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)));
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
     * returned as it is, without wrapping.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError) return((LinkageError)thrown.getCause());
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      // Checks run in order and the last match wins, so the default IncompatibleClassChangeError
      // stays only for other exception types.
      if(thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if(thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if(thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      // The cause becomes the exception's own cause when it has one, otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return(error);
    }

    /**
     * Same unchecked rethrow as rethrow, here for the linked string calls.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
