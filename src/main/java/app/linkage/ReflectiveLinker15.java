/*
 * Resolves classes, fields and methods from packed long keys and links them to call sites through
 * method handles. A key names a slot: decodeSlot turns that slot's stored string into a descriptor
 * in names, and resolveClass, resolveField and resolveMethod parse it, search the class hierarchy
 * reflectively and cache the found object back into resolved. bootstrap installs a MutableCallSite
 * whose first call collects its arguments, builds a direct handle with linkHandle, retargets the
 * site and runs the call. The nested Linkage keeps each lazily made handle or call site, or its
 * linkage error, in one of five atomic cells. The static initializer must fill names and resolved
 * before any key is decoded.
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

public class ReflectiveLinker15 extends BaseLinker
{

  private static int[] intBuffer;
  /**
   * Set by a field initializer, so it runs after super(...) and before the constructor's Config3
   * checks, whatever those return.
   */
  public ReflectiveInvoker3 primary = methodLink(callSiteString0(8485, 350275844929461L), true, Constants.resultType, new Class[0]);
  /**
   * Decoded descriptor text per slot; a null entry means the slot has not been decoded yet.
   */
  private static final String names[];
  /**
   * Per slot, a String means not yet resolved, while a Class, Field or Method is the cached result
   * returned on later lookups.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Stays null when Config3's cached value is 13 or less.
   */
  public ReflectiveInvoker3 secondary;

  // Descriptor layout: owner key, field name and type key, separated by '\b'.
  private static Field resolveField(long key)
  {
    // Decoding first guarantees names[slot] holds the descriptor parsed below.
    int slot = decodeSlot(key);
    Object cached = resolved[slot];
    // Any entry that is not a String has already been resolved and is cast and returned at the
    // end.
    if(cached instanceof String)
    {
      String descriptor = names[slot];
      int start = descriptor.indexOf('\b');
      // Keys inside the descriptor are base-36 text, parsed back to a long and resolved as class
      // slots; for example "1z" parses to 71.
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int end = descriptor.indexOf('\b', start);
      String fieldName = descriptor.substring(start, end);
      end++;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
      Class current = owner;
      // Each step checks the current class's declared fields, then its interfaces in depth, then
      // moves to the superclass; the first match is cached.
      do
      {
        Field field = findField(current, fieldName, fieldType);
        if(field != null)
        {
          resolved[slot] = field;
          return field;
        }
        Class interfaces[] = current.getInterfaces();
        if(interfaces != null)
        {
          for(int index = 0; index < interfaces.length; index++)
          {
            Field inherited = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
            if(inherited == null)
              continue;
            resolved[slot] = inherited;
            return inherited;
          }

        }
        // Reaching Object without a match ends the search with an unchecked exception naming
        // owner, type and field.
        if(current.getName().equals("java.lang.Object"))
        {
          StringBuffer stringbuffer = new StringBuffer();
          stringbuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(stringbuffer.toString());
        }
        current = current.getSuperclass();
        // getSuperclass returns null for interfaces and primitives, so the walk then continues
        // from the class resolved from this fixed key.
        if(current == null)
          current = resolveClass(275009546093271L);
      } while(true);
    }
    return (Field)cached;
  }

  private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String siteName, MethodType methodtype, Object arguments[])
  {
    try
    {
      // The site's last argument is the long key; linkHandle appends a matching ignored long
      // parameter so the new handle still accepts the full argument list.
      MethodHandle methodhandle = linkHandle(lookup, mutablecallsite, siteName, methodtype, ((Long)arguments[arguments.length - 1]).longValue());
      // Retargeting means later calls through this site skip linking and go straight to the
      // resolved member; the cast adapts the handle to the site's exact type, as setTarget
      // requires.
      mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
      // This first call runs the fresh handle over the collected array, key included, because the
      // handle was built for every site argument.
      return methodhandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch(Throwable throwable)
    {
      // rethrow throws the original throwable unwrapped, so checked exceptions from the target
      // reach the caller unchanged.
      throw rethrow(throwable);
    }
  }

  public static void setIntBuffer(int buffer[])
  {
    intBuffer = buffer;
  }

  /**
   * Returns its argument so the caller can write throw passThrough(...).
   */
  private static RenderException passThrough(RenderException renderexception)
  {
    return renderexception;
  }

  public ReflectiveLinker15()
  {
    super(Constants.ownerType);
    // A value of 23 or more links secondary with true; 14 to 22 links it with
    // FeatureFlags.enabled; 13 or less leaves it null. For example, 20 takes the second branch.
    if(Config3.getCachedValue() >= 23)
    {
      secondary = methodLink(callSiteString1(8486, 350275844929461L), true, Void.TYPE, new Class[] {
        Constants.argumentType
      });
      return;
    }
    try
    {
      if(Config3.getCachedValue() > 13)
        secondary = methodLink(callSiteString2(8487, 350275844929461L), FeatureFlags.enabled, Void.TYPE, new Class[] {
          Constants.argumentType
        });
    }
    catch(RenderException renderexception)
    {
      throw passThrough(renderexception);
    }
  }

  /**
   * Slot 1 starts as the primitive int type with its name preset, so decodeSlot returns early for
   * it and resolveClass returns Integer.TYPE without loading anything; slots 0, 2, 3 and 4 hold
   * String entries, which the resolvers treat as unresolved.
   */
  private static void initTables()
  {
    resolved[0] = "";
    resolved[1] = Integer.TYPE;
    names[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }

  private static Class resolveClass(long key)
  {
    int slot = decodeSlot(key);
    Object cached = resolved[slot];
    try
    {
      // Only String entries trigger Class.forName on the decoded name, and the loaded class
      // replaces the entry.
      if(cached instanceof String)
      {
        Class loaded = Class.forName(names[slot]);
        resolved[slot] = loaded;
        return loaded;
      }
    }
    catch(Exception exception)
    {
      // Any load failure becomes an unchecked exception carrying only the original's text, with no
      // cause chained.
      throw new RuntimeException(exception.toString());
    }
    return (Class)cached;
  }

  public static int[] getIntBuffer()
  {
    return intBuffer;
  }

  // Decodes the slot's stored string once, with a key taken from the low bits of the slot key.
  private static int decodeSlot(long key)
  {
    // The top 18 bits give the slot index, and the unsigned shift keeps it non-negative; an index
    // of 5 or more throws ArrayIndexOutOfBoundsException.
    int slot = (int)(key >>> 46);
    // A non-null name means the slot was already decoded or preset, so no work is repeated.
    if(names[slot] != null)
      return slot;
    Object encoded = resolved[slot];
    // Entries already resolved to a Class, Field or Method need no text.
    if(!(encoded instanceof String))
      return slot;
    int offset;
    // Bits 42 to 47 form a six-bit selector that picks the offset subtracted from every key part;
    // the default branch covers selector 63.
    switch((int)(key >>> 42 & 63L))
    {
    case 0:
      offset = 17;
      break;

    case 1:
      offset = 38;
      break;

    case 2:
      offset = 10;
      break;

    case 3:
      offset = 27;
      break;

    case 4:
      offset = 48;
      break;

    case 5:
      offset = 46;
      break;

    case 6:
      offset = 36;
      break;

    case 7:
      offset = 49;
      break;

    case 8:
      offset = 24;
      break;

    case 9:
      offset = 25;
      break;

    case 10:
      offset = 57;
      break;

    case 11:
      offset = 41;
      break;

    case 12:
      offset = 55;
      break;

    case 13:
      offset = 2;
      break;

    case 14:
      offset = 28;
      break;

    case 15:
      offset = 29;
      break;

    case 16:
      offset = 12;
      break;

    case 17:
      offset = 39;
      break;

    case 18:
      offset = 42;
      break;

    case 19:
      offset = 21;
      break;

    case 20:
      offset = 23;
      break;

    case 21:
      offset = 8;
      break;

    case 22:
      offset = 4;
      break;

    case 23:
      offset = 63;
      break;

    case 24:
      offset = 14;
      break;

    case 25:
      offset = 34;
      break;

    case 26:
      offset = 7;
      break;

    case 27:
      offset = 20;
      break;

    case 28:
      offset = 26;
      break;

    case 29:
      offset = 32;
      break;

    case 30:
      offset = 9;
      break;

    case 31:
      offset = 61;
      break;

    case 32:
      offset = 13;
      break;

    case 33:
      offset = 45;
      break;

    case 34:
      offset = 54;
      break;

    case 35:
      offset = 56;
      break;

    case 36:
      offset = 5;
      break;

    case 37:
      offset = 53;
      break;

    case 38:
      offset = 30;
      break;

    case 39:
      offset = 50;
      break;

    case 40:
      offset = 59;
      break;

    case 41:
      offset = 19;
      break;

    case 42:
      offset = 16;
      break;

    case 43:
      offset = 11;
      break;

    case 44:
      offset = 37;
      break;

    case 45:
      offset = 62;
      break;

    case 46:
      offset = 31;
      break;

    case 47:
      offset = 40;
      break;

    case 48:
      offset = 1;
      break;

    case 49:
      offset = 52;
      break;

    case 50:
      offset = 43;
      break;

    case 51:
      offset = 35;
      break;

    case 52:
      offset = 6;
      break;

    case 53:
      offset = 3;
      break;

    case 54:
      offset = 44;
      break;

    case 55:
      offset = 15;
      break;

    case 56:
      offset = 0;
      break;

    case 57:
      offset = 22;
      break;

    case 58:
      offset = 58;
      break;

    case 59:
      offset = 51;
      break;

    case 60:
      offset = 33;
      break;

    case 61:
      offset = 47;
      break;

    case 62:
      offset = 18;
      break;

    default:
      offset = 60;
      break;
    }
    // Bits 0 to 41 hold six 7-bit fields, most significant first; each minus the offset is wrapped
    // into 0..127, so a field of 10 with an offset of 30 gives -20 + 128 = 108.
    int keyParts[] = new int[6];
    for(int index = 0; index < 6; index++)
    {
      int part = (int)(key >>> 7 * (5 - index) & 127L) - offset;
      if(part < 0)
        part += 128;
      keyParts[index] = part;
    }

    char chars[] = ((String)encoded).toCharArray();
    for(int index = 0; index < chars.length; index++)
    {
      // The six parts repeat every six characters; a zero part stops the loop and leaves the
      // remaining characters unchanged.
      int part = keyParts[index % keyParts.length];
      if(part == 0)
        break;
      chars[index] = (char)(chars[index] ^ part);
    }

    // resolved[slot] keeps its String, so the resolvers still see the slot as unresolved and parse
    // this text.
    names[slot] = new String(chars);
    return slot;
  }

  /**
   * Searches only methods declared by this type, of any access and without inherited ones,
   * matching name, return type and each parameter type by identity; the first match in
   * getDeclaredMethods order wins.
   */
  private static Method findMethod(Class type, String methodName, Class returnType, int parameterCount, Class parameterTypes[])
  {
    Method methods[] = type.getDeclaredMethods();
    int count = methods.length;
    for(int k = 0; k < count; k++)
    {
      Method candidate = methods[k];
      if(!candidate.getName().equals(methodName) || candidate.getReturnType() != returnType)
        continue;
      Class candidateTypes[] = candidate.getParameterTypes();
      if(candidateTypes.length != parameterCount)
        continue;
      // Returns once every parameter has compared equal, immediately for zero parameters; a
      // mismatch breaks out to the next candidate.
      int index = 0;
      do
      {
        if(index >= parameterCount)
          return candidate;
        if(candidateTypes[index] != parameterTypes[index])
          break;
        index++;
      } while(true);
    }

    return null;
  }

  // Descriptor layout: owner key and method name, then the parameter type keys and the return type key,
  // each followed by '\b'.
  private static Method resolveMethod(long key)
  {
    int slot = decodeSlot(key);
    Object cached = resolved[slot];
    if(cached instanceof String)
    {
      String descriptor = names[slot];
      int start = descriptor.indexOf('\b');
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
      start++;
      int end = descriptor.indexOf('\b', start);
      String methodName = descriptor.substring(start, end);
      // Each '\b' after the name ends one type key; for "O\bn\bA\bB\bR\b" the loop counts three
      // keys, giving two parameters A and B and return type R.
      int typeCount = -1;
      int position = end;
      do
      {
        typeCount++;
        position++;
      } while((position = descriptor.indexOf('\b', position)) > -1);
      // At least one type key must follow the name, or parameterCount is -1 and the array
      // allocation throws NegativeArraySizeException.
      int parameterCount = typeCount - 1;
      Class parameterTypes[] = new Class[parameterCount];
      // The last type key read is the return type.
      Class returnType = null;
      int typeStart = end + 1;
      for(int index = 0; index < typeCount; index++)
      {
        int typeEnd = descriptor.indexOf('\b', typeStart);
        returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
        if(index < parameterCount)
          parameterTypes[index] = returnType;
        typeStart = typeEnd + 1;
      }

      // The first pass checks declared methods of the owner and its superclasses only, without
      // interfaces.
      Class current = owner;
      do
      {
        Method method = findMethod(current, methodName, returnType, parameterCount, parameterTypes);
        if(method != null)
        {
          resolved[slot] = method;
          return method;
        }
        if(current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        // An owner with no superclass ends the first pass; the fixed-key class is resolved here
        // and its result is discarded.
        if(current == null)
        {
          resolveClass(275009546093271L);
          break;
        }
      } while(true);
      // The second pass starts again at the owner and searches the interfaces at each level
      // recursively, in declaration order.
      current = owner;
      do
      {
        Class interfaces[] = current.getInterfaces();
        if(interfaces != null)
        {
          for(int index = 0; index < interfaces.length; index++)
          {
            Method inherited = findMethodInHierarchy(interfaces[index], methodName, returnType, parameterCount, parameterTypes);
            if(inherited == null)
              continue;
            resolved[slot] = inherited;
            return inherited;
          }

        }
        if(current.getName().equals("java.lang.Object"))
          break;
        current = current.getSuperclass();
        if(current == null)
          current = resolveClass(275009546093271L);
      } while(true);
      // The message lists owner, return type, name and parameter types, and is built only when
      // both passes find nothing.
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for(int index = 0; index < parameterCount; index++)
      {
        stringbuffer.append(parameterTypes[index].getName());
        if(index + 1 < parameterCount)
          stringbuffer.append(", ");
      }

      stringbuffer.append(')');
      throw new RuntimeException(stringbuffer.toString());
    }
    return (Method)cached;
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType methodtype)
  {
    MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
    try
    {
      // The collector gathers every site argument into one Object[] sized to the site's parameter
      // count; binding lookup, site, name and type in front leaves only the site's own arguments
      // to be passed.
      MethodHandle methodhandle = collectorHandle().asCollector(Object[].class, methodtype.parameterCount());
      methodhandle = MethodHandles.insertArguments(methodhandle, 0, new Object[] {
        lookup, mutablecallsite, siteName, methodtype
      });
      // setTarget needs a handle of exactly the site's type, which the cast provides.
      methodhandle = MethodHandles.explicitCastArguments(methodhandle, methodtype);
      mutablecallsite.setTarget(methodhandle);
      return mutablecallsite;
    }
    catch(Exception exception)
    {
      // The wrapped failure carries the site name and type for diagnosis.
      throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(siteName).append(" : ").append(methodtype.toString()).toString(), exception);
    }
  }

  // The first character of the site name selects the kind of member access.
  private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String siteName, MethodType methodtype, long key)
  {
    char kind = siteName.charAt(0);
    Field field = null;
    Method method = null;
    try
    {
      MethodHandle methodhandle;
      // The four listed kinds resolve a field, read or written, instance or static; every other
      // kind resolves a method, where 'D' is virtual, 'L' is static and anything else uses
      // findSpecial with the declaring class as caller.
      if(kind != 'x' && kind != '\u00ba' && kind != '\u00f0' && kind != '\u00ce')
      {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String name = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if(kind == 'D')
          methodhandle = lookup.findVirtual(declaringClass, name, methodType);
        else
        if(kind == 'L')
          methodhandle = lookup.findStatic(declaringClass, name, methodType);
        else
          methodhandle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
      } else
      {
        field = resolveField(key);
        Class declaringClass = field.getDeclaringClass();
        String name = field.getName();
        Class fieldType = field.getType();
        if(kind == 'x')
          methodhandle = lookup.findGetter(declaringClass, name, fieldType);
        else
        if(kind == '\u00ba')
          methodhandle = lookup.findSetter(declaringClass, name, fieldType);
        else
        if(kind == '\u00f0')
          methodhandle = lookup.findStaticGetter(declaringClass, name, fieldType);
        else
          methodhandle = lookup.findStaticSetter(declaringClass, name, fieldType);
      }
      // The ignored long is appended at the site's last position, where each site passes its key.
      return MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, new Class[] {
        Long.TYPE
      });
    }
    catch(Exception exception)
    {
      StringBuilder stringbuilder = new StringBuilder();
      // The message names the member resolved so far, or " null " when resolution failed before
      // any member was found.
      stringbuilder.append(exception.getClass().getName()).append(" : ").append(field == null ? method == null ? " null " : method.toString() : field.toString()).append(" : ").append(exception.toString());
      throw new RuntimeException(stringbuilder.toString());
    }
  }

  /**
   * Searches only fields declared by this type, matching name and type by identity.
   */
  private static Field findField(Class type, String fieldName, Class fieldType)
  {
    Field fields[] = type.getDeclaredFields();
    int count = fields.length;
    for(int k = 0; k < count; k++)
    {
      Field candidate = fields[k];
      if(candidate.getName().equals(fieldName) && candidate.getType() == fieldType)
        return candidate;
    }

    return null;
  }

  /**
   * Depth-first: this type, then each superinterface recursively; superclasses are not visited
   * here.
   */
  private static Method findMethodInHierarchy(Class type, String methodName, Class returnType, int parameterCount, Class parameterTypes[])
  {
    Method method = findMethod(type, methodName, returnType, parameterCount, parameterTypes);
    if(method != null)
      return method;
    Class interfaces[] = type.getInterfaces();
    if(interfaces != null)
    {
      for(int j = 0; j < interfaces.length; j++)
      {
        Method inherited = findMethodInHierarchy(interfaces[j], methodName, returnType, parameterCount, parameterTypes);
        if(inherited != null)
          return inherited;
      }

    }
    return null;
  }

  /**
   * Same depth-first order as findMethodInHierarchy, applied to fields.
   */
  private static Field findFieldInHierarchy(Class type, String fieldName, Class fieldType)
  {
    Field field = findField(type, fieldName, fieldType);
    if(field != null)
      return field;
    Class interfaces[] = type.getInterfaces();
    if(interfaces != null)
    {
      for(int i = 0; i < interfaces.length; i++)
      {
        Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
        if(inherited != null)
          return inherited;
      }

    }
    return null;
  }

  /**
   * The cast to T is erased, so the throwable is thrown as it is; the return type lets callers
   * write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
    throws T
  {
    throw (T)throwable;
  }

  /**
   * Cell 0 holds a lazily bootstrapped call site of type (int, long) returning String; a
   * LinkageError from bootstrapping is stored and rethrown by get() on every later call.
   */
  private static String callSiteString0(int id, long key)
  {
    Linkage linkage = Linkage.cells.get(0);
    if(linkage == null)
      try
      {
        Object site = Linkage.site(bootstrapHandle(), new Object[] {
          MethodHandles.lookup(), "", stringSiteType()
        });
        linkage = Linkage.keep(0, site, null);
      }
      catch(LinkageError linkageerror)
      {
        linkage = Linkage.keep(0, null, linkageerror);
      }
    try
    {
      // invokeExact needs exactly (int, long)String, which these argument types and the String
      // cast supply to match stringSiteType.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
    }
    catch(Throwable throwable)
    {
      // pass throws the throwable unchanged.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 holds a handle whose type matches bootstrap's signature; a ReflectiveOperationException
   * is turned into a LinkageError by failure and cached.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linkage = Linkage.cells.get(1);
    if(linkage == null)
      try
      {
        MethodHandle methodhandle = MethodHandles.lookup().findStatic(ReflectiveLinker15.class, "", bootstrapType());
        linkage = Linkage.keep(1, methodhandle, null);
      }
      catch(ReflectiveOperationException reflectiveoperationexception)
      {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveoperationexception));
      }
      catch(LinkageError linkageerror)
      {
        linkage = Linkage.keep(1, null, linkageerror);
      }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] {
      MethodHandles.Lookup.class, String.class, MethodType.class
    });
  }

  private static MethodType stringSiteType()
  {
    return MethodType.methodType(String.class, new Class[] {
      Integer.TYPE, Long.TYPE
    });
  }

  /**
   * Same scheme as callSiteString0, using cell 2 and the shared bootstrap handle.
   */
  private static String callSiteString1(int id, long key)
  {
    Linkage linkage = Linkage.cells.get(2);
    if(linkage == null)
      try
      {
        Object site = Linkage.site(bootstrapHandle(), new Object[] {
          MethodHandles.lookup(), "", stringSiteType()
        });
        linkage = Linkage.keep(2, site, null);
      }
      catch(LinkageError linkageerror)
      {
        linkage = Linkage.keep(2, null, linkageerror);
      }
    try
    {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
    }
    catch(Throwable throwable)
    {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Same scheme as callSiteString0, using cell 3 and the shared bootstrap handle.
   */
  private static String callSiteString2(int id, long key)
  {
    Linkage linkage = Linkage.cells.get(3);
    if(linkage == null)
      try
      {
        Object site = Linkage.site(bootstrapHandle(), new Object[] {
          MethodHandles.lookup(), "", stringSiteType()
        });
        linkage = Linkage.keep(3, site, null);
      }
      catch(LinkageError linkageerror)
      {
        linkage = Linkage.keep(3, null, linkageerror);
      }
    try
    {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
    }
    catch(Throwable throwable)
    {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 4 holds a handle whose type matches linkAndInvoke's parameter list, which bootstrap turns
   * into the site's first target.
   */
  private static MethodHandle collectorHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    if(linkage == null)
      try
      {
        MethodHandle methodhandle = MethodHandles.lookup().findStatic(ReflectiveLinker15.class, "", collectorType());
        linkage = Linkage.keep(4, methodhandle, null);
      }
      catch(ReflectiveOperationException reflectiveoperationexception)
      {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveoperationexception));
      }
      catch(LinkageError linkageerror)
      {
        linkage = Linkage.keep(4, null, linkageerror);
      }
    return (MethodHandle)linkage.get();
  }

  private static MethodType collectorType()
  {
    return MethodType.methodType(Object.class, new Class[] {
      MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    });
  }

  /**
   * names is allocated here because initTables writes into it; resolved was already created by its
   * field initializer, which comes earlier in the text.
   */
  static 
  {
    names = new String[5];
    initTables();
    if(getIntBuffer() != null)
      setIntBuffer(new int[4]);
  }

  // Lazily linked value or linkage failure, cached per slot.
  private static final class Linkage
  {

    /**
     * Five cells, indices 0 to 4, one per lazily linked value used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet installs only into an empty cell, so when two threads race, the loser's
      // Linkage is dropped and both use the stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A stored error is thrown on every call, not just the first.
      if(error != null)
        throw error;
      else
        return value;
    }

    /**
     * Requires a CallSite whose target type equals arguments[2], the requested type; Errors pass
     * unchanged and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object arguments[])
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))
          throw new ClassCastException();
        if(!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        else
          return made;
      }
      catch(Error error)
      {
        throw error;
      }
      catch(Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and Lookup first; its result goes through
     * an identity handle of class arguments[2], so invoke converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object arguments[])
    {
      try
      {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch(Error error)
      {
        throw error;
      }
      catch(Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is; otherwise the exception type picks
     * NoSuchMethodError, NoSuchFieldError or IllegalAccessError, defaulting to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
    {
      if(reflectiveoperationexception.getCause() instanceof LinkageError)
        return (LinkageError)reflectiveoperationexception.getCause();
      LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
      if(reflectiveoperationexception instanceof IllegalAccessException)
        linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
      if(reflectiveoperationexception instanceof NoSuchMethodException)
        linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
      if(reflectiveoperationexception instanceof NoSuchFieldException)
        linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
      // The original's cause, or the exception itself when it has none, becomes the new error's
      // cause.
      linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
      return linkageerror;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, kept inside Linkage for its callers.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable)
      throws T
    {
      throw (T)throwable;
    }
  }

}
