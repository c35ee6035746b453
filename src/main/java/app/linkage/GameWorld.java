/*
 * GameWorld is a view sized 105 by 150 through ShadowPainter that stacks a timer, a resizable
 * panel, a controller and a board, and toggles friendship by name. It removes a matching friend
 * from the current account, or sends a request when none matches. Its text comes from
 * decodeString0 to decodeString3, each linking a call site once and caching the site or the
 * linkage error in CallSiteLinkage's shared atomic array. Member lookups share the constants and
 * names tables. decodeIndex26 turns a key into a slot and decodes its text; classFor, fieldFor and
 * methodFor resolve and cache the reflective object, and resolveHandle35 builds a handle from it.
 * bootstrap installs a MutableCallSite whose first call runs invokeBootstrap18, which resolves the
 * real handle, retargets the site and completes that call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameWorld extends ShadowPainter
{
  /**
   * Slot table paired index for index with names: an entry starts as a String or a Class, and the
   * resolvers replace it with the Class, Field or Method they find, so later lookups are a cast.
   */
  private static final Object[] constants = new Object[5];
  private final StatusPanel4 board;
  private final MenuItem3 timer;
  private final MenuItem2 controller;
  /**
   * Decoded text per slot; a non-null entry tells decodeIndex26 the slot was already decoded, so
   * it returns at once.
   */
  private static final String[] names = new String[5];

  static {
    // Tables must be filled before any resolver runs, so this happens during class initialisation.
    initTables33();
  }

  public StatusPanel4 getBoard() {
    return board;
  }

  public GameWorld() {
    super(105.0D, 150.0D);
    this.timer = new MenuItem3();
    // The controller gets this world and a decoded string; it must exist before the add calls
    // below use it.
    this.controller = new MenuItem2(this, decodeString0(59, 329334410877948L));
    setPalette(Palette.PANEL);
    getHeader().setTitle(decodeString1(60, 329334410877948L));
    this.controller.setActive(true);
    add(this.timer, new Object[0]);
    add(new ResizablePanel(1.0D, 2.0D), new Object[0]);
    add(this.controller, new Object[0]);
    // The assignment both stores the new panel in board and hands it to ShapeBody, so getBoard
    // returns the same panel that is added. Children are added in order: timer, resizable panel,
    // controller, body.
    add(new ShapeBody(3.0D, this.board = new StatusPanel4()), new Object[0]);
  }

  /**
   * Static entry point that lets other code in the package reach the private removeActor.
   */
  static void removeNamed(GameWorld world, String str) { world.removeActor(str); }

  /**
   * Returns its argument unchanged, so throw relay(e) rethrows the same GameException.
   */
  private static GameException relay(GameException exception) {
    return exception;
  }

  /**
   * An empty name does nothing. Otherwise the first friend whose profile name equals the name gets
   * a SUCCESS message built from two decoded strings around the name and is removed. With friends
   * ann and bob, removing bob sends no request, while cy matches nobody and reaches
   * sendFriendRequest.
   */
  private void removeActor(String str) {
    String name = str;
    try {
      if (name.isEmpty()) {
        return;
      }
    } catch (GameException exception) {
      throw relay(exception);
    }
    for (PingTarget provider : AppController.current.getAccountData().getFriends()) {
      try {
        if (provider.getProfile().getName().equals(name)) {
          MessageUtil.dispatchEvent(new Message2(MessageType.SUCCESS, decodeString2(61, 329334410877948L) + name + decodeString3(62, 329334410877948L)));
          // The method returns straight after the removal, so the loop never advances over the
          // changed list.
          AppController.current.getAccountData().getFriends().remove(provider);
          return;
        }
      } catch (GameException exception) {
        throw relay(exception);
      }
    }
    // Reached only when no friend in the list matched.
    CallSiteLinker29.sendFriendRequest(name);
  }

  @Override
  public void update() {
    super.update();
  }

/**
 * Outcome of one lazy linking step, holding either the linked value or the LinkageError it
 * produced.
 */
private static final class CallSiteLinkage
{
  /**
   * Six slots: 0, 2, 3 and 4 for decodeString0 to decodeString3, 1 for decoderBootstrapHandle, 5
   * for invokeBootstrapHandle.
   */
  static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
  
  final Object value;
  
  final LinkageError error;
  
  CallSiteLinkage(Object o, LinkageError error) {
    this.value = o;
    this.error = error;
  }
  
  /**
   * compareAndSet fills a slot only while it is still null. When threads race, every caller gets
   * back the first stored outcome, and later results are dropped.
   */
  static CallSiteLinkage keep(int i, Object o, LinkageError error) {
    cells.compareAndSet(i, null, new CallSiteLinkage(o, error));
    return cells.get(i);
  }
  
  /**
   * A stored error is thrown on every call, so a failed link keeps failing the same way instead of
   * retrying.
   */
  Object get() {
    if (this.error != null) {
      throw this.error;
    }
    return this.value;
  }
  
  /**
   * The handle receives objects as its arguments (lookup, name, type). The result must be a
   * CallSite whose target type equals objects[2], the requested MethodType. Errors propagate as
   * they are, and any other throwable is wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle methodHandle, Object... objects) {
    try {
      Object obj = methodHandle.invokeWithArguments(objects);
      if (!(obj instanceof CallSite))
        throw new ClassCastException();
      if (!((CallSite)obj).getTarget().type().equals(objects[2]))
        throw new WrongMethodTypeException();
      return obj;
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  
  /**
   * Requires a handle with at least two parameters, the first a Lookup. Passing its result through
   * identity for the class in objects[2] casts that result to the class.
   */
  static Object constant(MethodHandle methodHandle, Object... objects) {
    try {
      if ((methodHandle.type().parameterCount() < 2) || (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class))
        throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>)objects[2]).invoke(methodHandle.invokeWithArguments(objects));
    } catch (Error error) {
      throw error;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  
  /**
   * The cause is returned when it is already a LinkageError. Otherwise the exception kind picks
   * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or by default
   * IncompatibleClassChangeError, with the original cause, or the exception itself, attached.
   */
  static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
    if ((reflectiveOperationException.getCause() instanceof LinkageError))
      return (LinkageError)reflectiveOperationException.getCause();
    LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
    if ((reflectiveOperationException instanceof IllegalAccessException))
      error = new IllegalAccessError(reflectiveOperationException.getMessage());
    if ((reflectiveOperationException instanceof NoSuchMethodException))
      error = new NoSuchMethodError(reflectiveOperationException.getMessage());
    if ((reflectiveOperationException instanceof NoSuchFieldException))
      error = new NoSuchFieldError(reflectiveOperationException.getMessage());
    error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
    return error;
  }
  
  /**
   * The unchecked cast lets any Throwable, checked ones included, be thrown undeclared; the
   * RuntimeException return type lets callers write throw pass(t), though it never returns.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}


/**
 * Slot 1 already holds a Class and its names entry is set, so decodeIndex26 returns early and
 * classFor returns the Class directly. Slots 0, 2, 3 and 4 hold Strings that count as undecoded.
 */
private static void initTables33()
{
  Object[] table = constants;
  table[0] = "";
  table[1] = int.class;
  names[1] = "java/lang/Integer";
  table[2] = "";
  table[3] = "";
  table[4] = "";
}


/**
 * Checks only methods declared on owner. A match needs the name, the identical return type, and
 * every parameter type identical in order, and the first match wins. With params {int, long}, a
 * candidate taking (int, String) fails at i = 1.
 */
private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params)
{
  for (Method method : owner.getDeclaredMethods()) {
    if (method.getName().equals(name) && method.getReturnType() == returnType) {
      Class<?>[] parameterTypes = method.getParameterTypes();
      if (parameterTypes.length == paramCount) {
        int i = 0;
        // Returns once every parameter matched; the first mismatch breaks out to try the next
        // candidate.
        while (true) {
          if (i >= paramCount) {
            return method;
          }
          if (parameterTypes[i] != params[i]) {
            break;
          }
          i++;
        }
      }
    }
  }
  return null;
}


/**
 * Only fields declared directly on owner with exactly this type count; the first match is
 * returned, otherwise null.
 */
private static Field findDeclaredField(Class<?> owner, String name, Class<?> type)
{
  for (Field field : owner.getDeclaredFields()) {
    if (field.getName().equals(name) && field.getType() == type) {
      return field;
    }
  }
  return null;
}


// Searches the class and, recursively, its interfaces.
private static Field findInterfaceField(Class<?> owner, String name, Class<?> type)
{
  Field field = findDeclaredField(owner, name, type);
  if (field != null) {
    return field;
  }
  // Interfaces are searched depth-first in declaration order, and the first hit ends the search.
  Class<?>[] interfaces = owner.getInterfaces();
  if (interfaces != null) {
    for (int i = 0; i < interfaces.length; i++) {
      Field found = findInterfaceField(interfaces[i], name, type);
      if (found != null) {
        return found;
      }
    }
  }
  return null;
}


// Searches the class and, recursively, its interfaces.
private static Method findInterfaceMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params)
{
  Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
  if (method != null) {
    return method;
  }
  // Same depth-first order as the field search; a method found on an earlier interface shadows
  // later ones.
  Class<?>[] interfaces = owner.getInterfaces();
  if (interfaces != null) {
    for (int i = 0; i < interfaces.length; i++) {
      Method found = findInterfaceMethod(interfaces[i], name, returnType, paramCount, params);
      if (found != null) {
        return found;
      }
    }
  }
  return null;
}


// Resolves a field from an entry of the form owner<8>name<8>type, with class keys in base 36.
private static Field fieldFor(long key)
{
  // On first use the slot is decoded and both class keys are parsed in base 36, so "1z" gives
  // 1*36+35 = 71. The search walks owner and its superclasses, trying declared fields and then
  // each interface tree at every level. The hit is cached in constants[i], so the next call skips
  // to the cast at the end.
  int i = decodeIndex26(key);
  Object obj = constants[i];
  if (obj instanceof String) {
    String spec = names[i];
    int start = spec.indexOf(8);
    Class<?> owner = classFor(Long.parseLong(spec.substring(0, start), 36));
    start++;
    int end = spec.indexOf(8, start);
    String name = spec.substring(start, end);
    end++;
    Class<?> type = classFor(Long.parseLong(spec.substring(end), 36));
    Class<?> current = owner;
    while (true) {
      Field field = findDeclaredField(current, name, type);
      if (field != null) {
        constants[i] = field;
        return field;
      }
      Class<?>[] interfaces = current.getInterfaces();
      if (interfaces != null) {
        for (int k = 0; k < interfaces.length; k++) {
          Field found = findInterfaceField(interfaces[k], name, type);
          if (found != null) {
            constants[i] = found;
            return found;
          }
        }
      }
      // Object is the last level searched; failing there throws with owner, type and field name.
      if (current.getName().equals("java.lang.Object")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
          .append(' ').append(name);
        throw new RuntimeException(buffer.toString());
      }
      current = current.getSuperclass();
      // Interfaces have no superclass, so the walk continues with the class resolved from a fixed
      // key.
      if (current == null) {
        current = classFor(255388870624045L);
      }
    }
  }
  return (Field) obj;
}


// Resolves a method from an entry of the form owner<8>name<8>params...<8>return, with class keys in base 36.
private static Method methodFor(long key)
{
  // Follows the same decode, cache and cast scheme as fieldFor, with a two-pass search.
  int i = decodeIndex26(key);
  Object obj = constants[i];
  if (obj instanceof String) {
    String spec = names[i];
    int start = spec.indexOf(8);
    Class<?> owner = classFor(Long.parseLong(spec.substring(0, start), 36));
    start++;
    int end = spec.indexOf(8, start);
    String name = spec.substring(start, end);
    // The loop counts the separators after the one that ends the name. Each class key is read up
    // to the next separator, so every key, return key included, ends with one. Two parameters plus
    // a return give count 3 and paramCount 2.
    int count = -1;
    int pos = end;
    do {
      count++;
      pos++;
    } while ((pos = spec.indexOf(8, pos)) > -1);
    int paramCount;
    // A method with no parameters has only its return key, giving count 1 and an empty params
    // array.
    Class<?>[] params = new Class<?>[paramCount = count - 1];
    Class<?> type = null;
    int cursor = end + 1;
    for (int k = 0; k < count; k++) {
      int next = spec.indexOf(8, cursor);
      // type keeps the last key read, which is the return type once the loop ends.
      type = classFor(Long.parseLong(spec.substring(cursor, next), 36));
      if (k < paramCount) {
        params[k] = type;
      }
      cursor = next + 1;
    }
    Class<?> current = owner;
    // First pass covers methods declared on owner and its superclasses, up to Object.
    while (true) {
      Method method = findDeclaredMethod(current, name, type, paramCount, params);
      if (method != null) {
        constants[i] = method;
        return method;
      }
      if (current.getName().equals("java.lang.Object")) {
        break;
      }
      if ((current = current.getSuperclass()) == null) {
        classFor(255388870624045L);
        break;
      }
    }
    Class<?> searched = owner;
    // Second pass covers the interfaces of owner and of each superclass, up to Object.
    while (true) {
      Class<?>[] interfaces;
      if ((interfaces = searched.getInterfaces()) != null) {
        for (int k = 0; k < interfaces.length; k++) {
          Method method = findInterfaceMethod(interfaces[k], name, type, paramCount, params);
          if (method != null) {
            constants[i] = method;
            return method;
          }
        }
      }
      if (searched.getName().equals("java.lang.Object")) {
        break;
      }
      if ((searched = searched.getSuperclass()) == null) {
        searched = classFor(255388870624045L);
      }
    }
    // Reached only when both passes fail; the message lists owner, return type, name and parameter
    // types.
    StringBuffer buffer = new StringBuffer();
    buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
      .append(name).append('(');
    int k = 0;
    while (k < paramCount) {
      buffer.append(params[k].getName());
      if (++k < paramCount) {
        buffer.append(", ");
      }
    }
    buffer.append(')');
    throw new RuntimeException(buffer.toString());
  }
  return (Method) obj;
}


/**
 * The site gets the requested type. Its first target is invokeBootstrapHandle with lookup, site,
 * name and type pre-bound and every call argument collected into an Object[].
 * explicitCastArguments adapts that Object-returning handle to the site's type. Any failure here
 * is rethrown with the name and type in the message.
 */
private static CallSite bootstrap(Lookup lookup, String str, MethodType methodType)
{
  MutableCallSite mutableCallSite = new MutableCallSite(methodType);
  
  try
  {
    MethodHandle methodHandle = invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
    mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, str, methodType), methodType));
    
    return mutableCallSite;
  } catch (Exception exception) {
    throw new RuntimeException("" + " : " + str + " : " + methodType
      .toString(), exception);
  }
}


/**
 * The first character picks the member kind. Four characters mean field access, the fourth
 * reaching the static setter branch; 'Ø' is virtual, 'ò' static, anything else findSpecial with
 * refc as caller.
 */
private static MethodHandle resolveHandle35(Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long key)
{
  char c = str.charAt(0);
  
  Method method = null;
  Field field = null;
  MethodHandle methodHandle = null;
  try {
    if ((c == 'Ï') || (c == 'â') || (c == 'ô') || (c == 'd')) {
      field = fieldFor(key);
      Class<?> refc = field.getDeclaringClass();
      String name = field.getName();
      Class<?> type = field.getType();
      
      if (c == 'Ï') {
        methodHandle = lookup.findGetter(refc, name, type);
      } else if (c == 'â') {
        methodHandle = lookup.findSetter(refc, name, type);
      } else if (c == 'ô') {
        methodHandle = lookup.findStaticGetter(refc, name, type);
      }
      else {
        methodHandle = lookup.findStaticSetter(refc, name, type);
      }
    } else {
      method = methodFor(key);
      Class<?> refc = method.getDeclaringClass();
      String name = method.getName();
      MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
      if (c == 'Ø') {
        methodHandle = lookup.findVirtual(refc, name, targetType);
      } else if (c == 'ò') {
        methodHandle = lookup.findStatic(refc, name, targetType);
      }
      else {
        methodHandle = lookup.findSpecial(refc, name, targetType, refc);
      }
    }
    // The returned handle ignores a long at the site's last position, the key. For an instance int
    // getter (Owner)int at a site (Owner,long)int, dropping index 1 makes the two types line up.
    return MethodHandles.dropArguments(methodHandle, methodType
    
      .parameterCount() - 1, new Class[] {long.class });
  } catch (Exception exception) {
    // The message holds the exception class, the resolved field or method, and the exception text.
    throw new RuntimeException(
      exception
      .getClass().getName() + " : " + (field != null ? field
      .toString() : method != null ? method.toString() : " null ") + " : " + exception
      
      .toString());
  }
}


// Decodes the XOR-encoded table entry for the key on first use and returns its index.
private static int decodeIndex26(long n)
{
  // The top 18 bits give the slot, so 3L<<46 gives slot 3; any slot must be below 5 here. Slots
  // already decoded, or no longer holding a String, are returned without change.
  int i = (int)(n >>> 46);
  if (names[i] != null) {
    return i;
  }
  Object obj = constants[i];
  if (!(obj instanceof String)) {
    return i;
  }
  int offset = 0;
  // Bits 42 to 47 select an offset from this fixed table; the value 63 falls to the default.
  switch ((int)(n >>> 42 & 0x3F)) {
  case 0: 
    offset = 33;
    break;
  
  case 1: 
    offset = 16;
    break;
  
  case 2: 
    offset = 3;
    break;
  
  case 3: 
    offset = 38;
    break;
  
  case 4: 
    offset = 54;
    break;
  
  case 5: 
    offset = 46;
    break;
  
  case 6: 
    offset = 50;
    break;
  
  case 7: 
    offset = 24;
    break;
  
  case 8: 
    offset = 39;
    break;
  
  case 9: 
    offset = 40;
    break;
  
  case 10: 
    offset = 18;
    break;
  
  case 11: 
    offset = 41;
    break;
  
  case 12: 
    offset = 20;
    break;
  
  case 13: 
    offset = 22;
    break;
  
  case 14: 
    offset = 12;
    break;
  
  case 15: 
    offset = 5;
    break;
  
  case 16: 
    offset = 28;
    break;
  
  case 17: 
    offset = 51;
    break;
  
  case 18: 
    offset = 55;
    break;
  
  case 19: 
    offset = 61;
    break;
  
  case 20: 
    offset = 2;
    break;
  
  case 21: 
    offset = 42;
    break;
  
  case 22: 
    offset = 21;
    break;
  
  case 23: 
    offset = 34;
    break;
  
  case 24: 
    offset = 37;
    break;
  
  case 25: 
    offset = 48;
    break;
  
  case 26: 
    offset = 29;
    break;
  
  case 27: 
    offset = 8;
    break;
  
  case 28: 
    offset = 10;
    break;
  
  case 29: 
    offset = 52;
    break;
  
  case 30: 
    offset = 53;
    break;
  
  case 31: 
    offset = 59;
    break;
  
  case 32: 
    offset = 63;
    break;
  
  case 33: 
    offset = 57;
    break;
  
  case 34: 
    offset = 9;
    break;
  
  case 35: 
    offset = 19;
    break;
  
  case 36: 
    offset = 17;
    break;
  
  case 37: 
    offset = 26;
    break;
  
  case 38: 
    offset = 32;
    break;
  
  case 39: 
    offset = 4;
    break;
  
  case 40: 
    offset = 13;
    break;
  
  case 41: 
    offset = 0;
    break;
  
  case 42: 
    offset = 11;
    break;
  
  case 43: 
    offset = 6;
    break;
  
  case 44: 
    offset = 44;
    break;
  
  case 45: 
    offset = 45;
    break;
  
  case 46: 
    offset = 25;
    break;
  
  case 47: 
    offset = 47;
    break;
  
  case 48: 
    offset = 23;
    break;
  
  case 49: 
    offset = 49;
    break;
  
  case 50: 
    offset = 62;
    break;
  
  case 51: 
    offset = 36;
    break;
  
  case 52: 
    offset = 60;
    break;
  
  case 53: 
    offset = 14;
    break;
  
  case 54: 
    offset = 30;
    break;
  
  case 55: 
    offset = 31;
    break;
  
  case 56: 
    offset = 56;
    break;
  
  case 57: 
    offset = 1;
    break;
  
  case 58: 
    offset = 43;
    break;
  
  case 59: 
    offset = 15;
    break;
  
  case 60: 
    offset = 7;
    break;
  
  case 61: 
    offset = 35;
    break;
  
  case 62: 
    offset = 58;
    break;
  
  default: 
    offset = 27;
  }
  
  // Six 7-bit groups are read, from bits 35..41 down to 0..6, each minus the offset and wrapped
  // into 0..127. With offset 33, group 10 becomes 10-33+128 = 105 and group 40 becomes 7.
  int[] keyBytes = new int[6];
  for (int i6 = 0; i6 < 6; i6++) {
    int keyByte = (int)(n >>> 7 * (5 - i6) & 0x7F) - offset;
    if (keyByte < 0) {
      keyByte += 128;
    }
    keyBytes[i6] = keyByte;
  }
  char[] chars = ((String)obj).toCharArray();
  // Characters are XORed with the key bytes in turn, so an 8-character entry uses bytes 0..5 then
  // 0 and 1. A zero key byte stops the loop and leaves the rest unchanged.
  for (int i7 = 0; i7 < chars.length; i7++) {
    int theByte = keyBytes[(i7 % keyBytes.length)];
    if (theByte == 0)
      break;
    chars[i7] = ((char)(chars[i7] ^ theByte));
  }
  // Setting names marks the slot as decoded, while constants keeps its String until a resolver
  // replaces it.
  names[i] = new String(chars);
  
  return i;
}


/**
 * The first call loads the class by its decoded name and caches it in constants. A load failure
 * becomes a RuntimeException that carries only the exception text.
 */
private static Class<?> classFor(long key)
{
  Class<?> result; int i = decodeIndex26(key);
  Object obj = constants[i];
  try {
    if ((obj instanceof String)) {
      result = Class.forName(names[i]);
      constants[i] = result;
      return result;
    }
  }
  catch (Exception exception) {
    throw new RuntimeException(exception.toString());
  }
  result = (Class<?>)obj;
  return result;
}


/**
 * The key is the last collected argument and must be a Long. Retargeting the site sends later
 * calls straight to the resolved handle. This first call is completed by spreading the collected
 * arguments into that handle, and any throwable is rethrown unchanged.
 */
private static Object invokeBootstrap18(Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] objectArray)
{
  try
  {
    long key = ((Long)objectArray[(objectArray.length - 1)]).longValue();
    MethodHandle methodHandle = resolveHandle35(lookup, mutableCallSite, str, methodType, key);
    mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
    
    return methodHandle.asSpreader(Object[].class, objectArray.length)
    
      .invoke(objectArray);
  } catch (Throwable t) {
    throw rethrowUnchecked(t);
  }
}


/**
 * Uses the same unchecked cast as pass to rethrow any throwable without declaring it.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
  throw (T) t;
}


/**
 * The first call links a site from decoderBootstrapHandle with the (int,long)String type and keeps
 * either the site or its LinkageError in slot 0. invokeExact needs the arguments to be exactly int
 * and long, and anything the target throws passes through unchanged.
 */
private static String decodeString0(int index, long key)
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(0, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}


/**
 * Slot 1 caches a static GameWorld method handle with the shape from bootstrapType. A reflective
 * failure is kept as a LinkageError and rethrown on every later call.
 */
private static MethodHandle decoderBootstrapHandle()
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(GameWorld.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(1, null, error);
    }
  }
  return (MethodHandle) linked.get();
}


private static MethodType bootstrapType()
{
  // Same shape as bootstrap: (Lookup, String, MethodType) returning CallSite.
  Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(CallSite.class, parameters);
}


private static MethodType decoderType()
{
  // Used both when linking and by invokeExact, so it must match the (int, long) String calls in
  // the decoders.
  Class<?>[] parameters = {int.class, long.class};
  return MethodType.methodType(String.class, parameters);
}


/**
 * Same scheme as decodeString0, but in slot 2, so it links its own site.
 */
private static String decodeString1(int index, long key)
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(2, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}


/**
 * Same scheme as decodeString0, but in slot 3.
 */
private static String decodeString2(int index, long key)
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(3, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}


/**
 * Same scheme as decodeString0, but in slot 4.
 */
private static String decodeString3(int index, long key)
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(4, null, error);
    }
  }
  try {
    return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinkage.pass(thrown);
  }
}


/**
 * Slot 5 caches a static GameWorld handle shaped by invokeBootstrapType, which bootstrap binds as
 * the site's first target.
 */
private static MethodHandle invokeBootstrapHandle()
{
  CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
  if (linked == null) {
    try {
      linked = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(GameWorld.class, "", invokeBootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      linked = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(error));
    } catch (LinkageError error) {
      linked = CallSiteLinkage.keep(5, null, error);
    }
  }
  return (MethodHandle) linked.get();
}


private static MethodType invokeBootstrapType()
{
  // Matches invokeBootstrap18's parameters, so the collector in bootstrap can bind its first four
  // values and pass the collected array as the fifth.
  Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
    Object[].class};
  return MethodType.methodType(Object.class, parameters);
}
}
