/*
 * Links field accessors and method invokers at construction, with targets that depend on a cached
 * configuration number, and exposes them through static helpers that take an instance. Targets are
 * named by long ids. decodeIndex maps an id to a slot of two parallel static tables and
 * XOR-decodes that slot's text once. resolveClass, resolveField and resolveMethod then parse the
 * text and overwrite the slot with the resolved Class, Field or Method. A call site from
 * bootstrapCallSite first routes through a handle typed like invokeBootstrap, which resolves a
 * MethodHandle from the call's trailing long id and installs it as the new target.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Passes Constants.HOST_TYPE to BaseLink. Every instance field below is assigned only in the
 * constructor, some only under particular cached configuration values. The static helpers next to
 * each private method are the entry points from outside the instance.
 */
public class ReflectiveLinker24 extends BaseLink
{

   /**
    * Instance int field read by intOf, linked through site0 or site1 depending on the
    * constructor's first branch.
    */
   private final FieldAccessor sizeReader;

   /**
    * Static method with an int result taking a HOST_TYPE argument; indexOfObject invokes it with a
    * null receiver.
    */
   public final ReflectiveInvoker3 indexResolver;

   /**
    * Two-argument invoker returning RESULT_TYPE when the cached value is 35 or more and String
    * below that; formatPair depends on that split when it produces its String.
    */
   private final ReflectiveInvoker3 pairCombiner;

   /**
    * Instance boolean field read by testFlag; linked regardless of the cached value.
    */
   private FieldAccessor flagTester;

   /**
    * A static field of the legacy type below 35, or a field linked from OWNER_TYPE from 35 on;
    * getDefaultValue reads either form through getObject(null).
    */
   private final FieldAccessor defaultSupplier;

   /**
    * Decoded text per slot, filled lazily by decodeIndex and kept after the matching resolvedCache
    * slot is replaced. It has the same five slots as resolvedCache.
    */
   private static final String[] decodedStrings;

   /**
    * Invoker used by applyPair; its result type follows the same 35 threshold as pairCombiner.
    */
   private final ReflectiveInvoker3 objectMapper;

   /**
    * Assigned only when the cached value is exactly 13; otherwise it stays null and describeValue
    * cannot be used.
    */
   private ReflectiveInvoker3 nameLookup;

   /**
    * Static method taking an int and returning HOST_TYPE; lookupByIndex calls it with a null
    * receiver.
    */
   public final ReflectiveInvoker3 valueLookup;

   /**
    * Static Map field, linked only when the cached value is 15 or more; getEntries reads it.
    */
   private FieldAccessor mapSupplier;

   /**
    * Holds a String per slot while the slot is unresolved, then the Class, Field or Method it
    * names. The instanceof String test is the only check of whether a slot still needs resolving.
    */
   private static final Object[] resolvedCache;

   /**
    * Linked only when the cached value is 35 or more; convertValue uses it.
    */
   private ReflectiveInvoker3 valueTransformer;

   /**
    * Linked only when the cached value is below 35 and not 13; lookupByNameInstance calls it with
    * a null receiver.
    */
   private ReflectiveInvoker3 stringLookup;

   /**
    * Assigned in every branch. Below 23 its parameter list has one more entry, which is why
    * dispatchCall passes subject only in that case.
    */
   private final ReflectiveInvoker3 voidDispatcher;

   static
   {
      // Both tables must exist before initConstants writes into them, so they are allocated first.
      resolvedCache = new Object[5];
      decodedStrings = new String[5];
      ReflectiveLinker24.initConstants();
   }

   /**
    * Compares return and parameter types with ==, so a method declared with a supertype or boxed
    * type does not match. When several methods match, the first one getDeclaredMethods reports
    * wins.
    */
   private static Method findMethodExact(final Class currentClass,
         final String targetName,
         final Class returnClass,
         final int paramCount,
         final Class[] paramClasses)
   {
      // Only methods declared directly on currentClass are scanned; the callers walk superclasses
      // and interfaces themselves.
      for (final Method m : currentClass.getDeclaredMethods())
      {
         if (m.getName().equals(targetName))
            if (m.getReturnType() == returnClass)
            {
               final Class[] mparams = m.getParameterTypes();
               if (mparams.length == paramCount)
               {
                  // only a method whose parameter types all match is returned
                  int i = 0;
                  while (i < paramCount && mparams[i] == paramClasses[i])
                     ++i;
                  // With paramCount zero the loop never runs, so the first method with the right
                  // name and return type is taken.
                  if (i >= paramCount) return m;
               }
            }
      }
      return null;
   }

   /**
    * Every call routed here carries the Long id as its last argument. The site is relinked before
    * this first call finishes, so later calls skip this path entirely.
    */
   private static Object invokeBootstrap(final MethodHandles.Lookup lookup,
         final MutableCallSite mcs,
         final String prefix,
         final MethodType methodType,
         final Object[] args)
   {
      try
      {
         // The resolved handle already accepts and ignores a trailing long, so its type fits
         // methodType up to casts.
         final MethodHandle handle =
               ReflectiveLinker24.resolveHandle(lookup, mcs, prefix,
                     methodType, (Long) args[args.length - 1]);
         // Retargeting before invoking means only this first call pays for resolution and argument
         // spreading.
         mcs.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
         // asSpreader unpacks args into the handle's positional parameters, including the Long
         // that dropArguments discards.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      }
      catch (final Throwable ex)
      {
         // rethrow throws ex itself, checked or not; the throw keyword here only satisfies the
         // compiler, since rethrow never returns.
         throw ReflectiveLinker24.rethrow(ex);
      }
   }

   /**
    * From 35 on, the combined object is wrapped in NamedRef and its path is returned. Below 35 the
    * invoker already yields a String, which toString returns as is.
    */
   private String formatPair(final Object a, final Object b)
   {
      final Object result = pairCombiner.invoke(a, b);
      if (Config3.getCachedValue() >= 35)
         return new NamedRef(result).getPath();
      return result.toString();
   }

   /**
    * Reads the sizeReader int field of obj through intOf.
    */
   static int hashOf(final ReflectiveLinker24 instance, final Object obj)
   {
      return instance.intOf(obj);
   }

   /**
    * Depth-first: checks cls's own declared methods, then each interface and its superinterfaces
    * in getInterfaces order. Superclasses are not visited here.
    */
   private static Method findMethodInHierarchy(final Class cls,
         final String targetName,
         final Class returnClass,
         final int paramCount,
         final Class[] paramClasses)
   {
      Method method =
            ReflectiveLinker24.findMethodExact(cls, targetName, returnClass,
                  paramCount, paramClasses);
      if (method != null) return method;
      final Class[] iflist = cls.getInterfaces();
      if (iflist != null) for (int n = 0; n < iflist.length; ++n)
      {
         method = ReflectiveLinker24.findMethodInHierarchy(iflist[n],
               targetName, returnClass, paramCount, paramClasses);
         if (method != null) return method;
      }
      return null;
   }

   /**
    * Static call through valueLookup; the null receiver matches its staticMethodLink binding.
    */
   private Object lookupByIndex(final int index)
   {
      return valueLookup.invoke(null, index);
   }

   /**
    * Needs nameLookup, which is set only when the cached value is 13.
    */
   private String describeValue(final Object obj)
   {
      return nameLookup.invoke(obj).toString();
   }

   /**
    * The first character of prefix picks the member kind and sig names the member. The returned
    * handle gains a trailing ignored long so it matches call sites that pass the id last.
    */
   private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup,
         final MutableCallSite mcs,
         final String prefix,
         final MethodType methodType,
         final long sig)
   {
      final char actionType = prefix.charAt(0);
      Class targetClass;
      String targetName;
      Class returnClass;
      Method method = null;
      Field field = null;
      MethodHandle handle;
      try
      {
         // These four characters select field access; any other character is treated as a method.
         if (actionType == 'º' || actionType == 'C' || actionType == 'ñ'
            || actionType == 'É')
         {
            field = ReflectiveLinker24.resolveField(sig);
            targetClass = field.getDeclaringClass();
            targetName = field.getName();
            returnClass = field.getType();
            // Getter and setter lookups use the field's declared type, so the resolved Field fixes
            // the handle's value type.
            if (actionType == 'º')
               handle = lookup.findGetter(targetClass, targetName, returnClass);
            else if (actionType == 'C')
               handle = lookup.findSetter(targetClass, targetName, returnClass);
            else if (actionType == 'ñ')
               handle =
                     lookup.findStaticGetter(targetClass, targetName, returnClass);
            else
               handle =
                     lookup.findStaticSetter(targetClass, targetName, returnClass);
         }
         else
         {
            // For methods, 'À' links a virtual call and 'æ' a static call. Any other character
            // links a special call with targetClass as the special caller.
            method = ReflectiveLinker24.resolveMethod(sig);
            targetClass = method.getDeclaringClass();
            targetName = method.getName();
            final MethodType mtype =
                  MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
            if (actionType == 'À')
               handle = lookup.findVirtual(targetClass, targetName, mtype);
            else if (actionType == 'æ')
               handle = lookup.findStatic(targetClass, targetName, mtype);
            else
               handle =
                     lookup.findSpecial(targetClass, targetName, mtype,
                           targetClass);
         }
         // Example: a getter typed (Owner)int, for a site typed (Owner, long)int, gets a long
         // inserted at index 2 - 1 = 1, giving (Owner, long)int.
         return MethodHandles.dropArguments(handle,
               methodType.parameterCount() - 1, long.class);
      }
      catch (final Exception e)
      {
         // The message names the exception class, the member (the field if set, else the method,
         // else " null ") and the exception text. The original exception is not attached as the
         // cause.
         final StringBuilder msg = new StringBuilder();
         msg.append(e.getClass().getName())
               .append(" : ")
               .append(field != null ?
                     field.toString()
                     : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(msg.toString());
      }
   }

   /**
    * Calls valueTransformer on obj; that invoker is set only when the cached value is 35 or more.
    */
   static Object resolveObject(final ReflectiveLinker24 instance,
         final Object obj)
   {
      return instance.convertValue(obj);
   }

   /**
    * The decoded text is a class id, a name, the parameter ids and a return id, each followed by
    * char 8, with ids in base 36. The found Method is cached in the slot, so later calls return at
    * the first check.
    */
   private static Method resolveMethod(final long id)
   {
      final int index = decodeIndex(id);
      final Object cached = resolvedCache[index];
      // A resolved slot holds the Method itself, so the id must name a method slot.
      if (!(cached instanceof String)) return (Method) cached;
      final String sig = decodedStrings[index];
      int delim = sig.indexOf((char) 8);
      final long classId =
            Long.parseLong(sig.substring(0, delim), Character.MAX_RADIX);
      final Class currentClass = resolveClass(classId);
      int cpos = delim + 1;
      final int npos = sig.indexOf((char) 8, cpos);
      final String targetName = sig.substring(cpos, npos);
      int argcount = -1;
      int scan = npos;
      // Counts the separators after the name; n parameters plus the return id give n+1 of them.
      // Example: entries P and R, each followed by char 8. The first two passes find separators,
      // the third misses with argcount at 2, and the subtraction below leaves 1 parameter.
      naivePass: do
      {
         ++argcount;
         ++scan;
         delim = sig.indexOf((char) 8, scan);
         if (delim <= -1) break naivePass;
         scan = delim;
      }
      while (true);
      argcount -= 1;
      final Class[] paramClasses = new Class[argcount];
      Class returnClass = null;
      cpos = npos + 1;
      // the last entry of the signature is the return type
      for (int j = 0; j < argcount + 1; j++)
      {
         delim = sig.indexOf((char) 8, cpos);
         final long argId =
               Long.parseLong(sig.substring(cpos, delim), Character.MAX_RADIX);
         // Each entry overwrites returnClass, so after the loop it holds the last entry; only the
         // earlier ones are also stored as parameters.
         returnClass = resolveClass(argId);
         if (j < argcount) paramClasses[j] = returnClass;
         cpos = delim + 1;
      }
      Method method;
      Class cls = currentClass;
      // First pass: an exact declared-method match on currentClass and each superclass, up to and
      // including java.lang.Object.
      while (true)
      {
         method = ReflectiveLinker24.findMethodExact(cls, targetName,
               returnClass, argcount, paramClasses);
         if (method != null)
         {
            resolvedCache[index] = method;
            return method;
         }
         if (cls.getName().equals("java.lang.Object")) break;
         // When the chain ends without reaching java.lang.Object, a fixed class id is resolved and
         // its result discarded before this pass ends.
         if ((cls = cls.getSuperclass()) == null)
         {
            resolveClass(251511539122676L);
            break;
         }
      }
      Class[] iflist;
      cls = currentClass;
      // Second pass: walks the same chain again, searching every interface of each class
      // depth-first. A null superclass continues the walk from the class with the fixed id instead
      // of stopping.
      do
      {
         if ((iflist = cls.getInterfaces()) != null) for (int n = 0; n < iflist.length; ++n)
         {
            method =
                  ReflectiveLinker24.findMethodInHierarchy(iflist[n],
                        targetName, returnClass, argcount, paramClasses);
            if (method != null)
            {
               resolvedCache[index] = method;
               return method;
            }
         }
         if (cls.getName().equals("java.lang.Object")) break;
         cls = cls.getSuperclass();
         if (cls == null) cls = resolveClass(251511539122676L);
      }
      while (true);
      // Reached only when neither pass matched; the message lists the owner, return type, name and
      // parameter types.
      final StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ").append(currentClass.getName());
      msg.append(' ').append(returnClass.getName());
      msg.append(' ').append(targetName).append('(');
      for (int n = 0; n < argcount; ++n)
      {
         msg.append(paramClasses[n].getName());
         if (n + 1 < argcount) msg.append(", ");
      }
      msg.append(')');
      throw new RuntimeException(msg.toString());
   }

   /**
    * Entry point to formatPair for callers outside the instance.
    */
   static String formatPairVia(final ReflectiveLinker24 instance,
         final Object a, final Object b)
   {
      return instance.formatPair(a, b);
   }

   /**
    * Reads flagTester's boolean field from obj.
    */
   static boolean isFlagged(final ReflectiveLinker24 instance,
         final Object obj)
   {
      return instance.testFlag(obj);
   }

   static Object lookupByIndexVia(final ReflectiveLinker24 instance,
         final int index)
   {
      return instance.lookupByIndex(index);
   }

   /**
    * Goes through applyPair, so it uses objectMapper rather than pairCombiner.
    */
   static Object combineObjects(final ReflectiveLinker24 instance,
         final Object p1, final Object p2)
   {
      return instance.applyPair(p1, p2);
   }

   private boolean testFlag(final Object x)
   {
      return flagTester.getBoolean(x);
   }

   /**
    * Needs stringLookup, which is null when the cached value is 13 or at least 35.
    */
   static Object lookupByName(final ReflectiveLinker24 instance,
         final String name)
   {
      return instance.lookupByNameInstance(name);
   }

   /**
    * Exact name and == type match among fields declared on cls alone; inherited fields are found
    * by the callers' walks.
    */
   private static Field findDeclaredField(final Class cls, final String name,
         final Class varClass)
   {
      for (final Field field : cls.getDeclaredFields())
      {
         if (field.getName().equals(name))
            if (field.getType() == varClass) return field;
      }
      return null;
   }

   /**
    * Each siteN call returns, through its own call site, the String passed as the first argument
    * to the link method; the int and long are that call's arguments. The Config3.getCachedValue()
    * branches pick which sites get linked, so fields outside the taken branch stay null.
    */
   public ReflectiveLinker24()
   {
      super(Constants.HOST_TYPE);

      // sizeReader uses site0 only when the cached value is exactly 13 and the toggle is enabled,
      // and site1 otherwise.
      if (Config3.getCachedValue() == 13 && LinkFlags.Toggles.isEnabled())
         sizeReader = this.fieldLinkTyped(ReflectiveLinker24.site0(2308, 318918946647315L), true,
               int.class);
      else
         sizeReader = this.fieldLinkTyped(ReflectiveLinker24.site1(2309, 318918946647315L), true,
               int.class);

      indexResolver = this.staticMethodLink(ReflectiveLinker24.site2(2310, 318918946647315L), true, int.class,
            Constants.HOST_TYPE);

      valueLookup = this.staticMethodLink(ReflectiveLinker24.site3(2311, 318918946647315L), true, Constants.HOST_TYPE,
            int.class);

      // At 13 only nameLookup is linked; for other values below 35 only stringLookup is; from 35
      // on neither is.
      if (Config3.getCachedValue() == 13)
         nameLookup = this.methodLink(ReflectiveLinker24.site4(2312, 318918946647315L), true,
               String.class);
      else if (Config3.getCachedValue() < 35)
         this.stringLookup =
               this.staticMethodLink(ReflectiveLinker24.site5(2313, 318918946647315L), true,
                     Constants.HOST_TYPE, String.class);
      // Three bands decide defaultSupplier and voidDispatcher: below 23, 23 to 34, and 35 or more.
      // valueTransformer exists only in the top band.
      if (Config3.getCachedValue() >= 23)
      {
         if (Config3.getCachedValue() < 35)
         {
            this.defaultSupplier =
                  this.staticFieldLink(ReflectiveLinker24.site9(2317, 318918946647315L), true,
                        Constants.LEGACY_VALUE_TYPE);
            voidDispatcher =
                  this.methodLink(ReflectiveLinker24.site10(2318, 318918946647315L), true, void.class,
                        Constants.DISPATCH_TARGET_TYPE, Constants.DISPATCH_ARG_TYPE);
         }
         else
         {
            this.defaultSupplier =
                  this.fieldLinkFrom(Constants.OWNER_TYPE, ReflectiveLinker24.site6(2314, 318918946647315L), true,
                        Constants.DEFAULT_VALUE_TYPE);
            voidDispatcher =
                  this.methodLink(ReflectiveLinker24.site7(2315, 318918946647315L), true, void.class,
                        Constants.DISPATCH_TARGET_TYPE, Constants.DISPATCH_ARG_TYPE);
            valueTransformer =
                  this.methodLink(ReflectiveLinker24.site8(2316, 318918946647315L), true, Constants.RESULT_TYPE);
         }
      }
      else
      {
         defaultSupplier =
               this.staticFieldLink(ReflectiveLinker24.site11(2319, 318918946647315L), true,
                     Constants.LEGACY_VALUE_TYPE);
         // Below 23 the dispatcher takes HOST_TYPE as an extra leading parameter, matching the
         // four-argument call in dispatchCall.
         voidDispatcher =
               this.methodLink(ReflectiveLinker24.site12(2320, 318918946647315L), true, void.class,
                     Constants.HOST_TYPE, Constants.DISPATCH_TARGET_TYPE, List.class);
      }
      // At 35 or more both invokers return RESULT_TYPE; below that they return String.
      if (Config3.getCachedValue() >= 35)
      {
         pairCombiner =
               this.methodLink(ReflectiveLinker24.site13(2321, 318918946647315L), true,
                     Constants.RESULT_TYPE, Constants.PAIR_ARG_TYPE);
         objectMapper =
               this.methodLink(ReflectiveLinker24.site14(2322, 318918946647315L), true,
                     Constants.RESULT_TYPE, Constants.PAIR_ARG_TYPE);
      }
      else
      {
         pairCombiner =
               this.methodLink(ReflectiveLinker24.site15(2323, 318918946647315L), true,
                     String.class, Constants.PAIR_ARG_TYPE);
         objectMapper =
               this.methodLink(ReflectiveLinker24.site16(2324, 318918946647315L), true,
                     String.class, Constants.PAIR_ARG_TYPE);
      }
      // mapSupplier is linked only from 15 on.
      if (Config3.getCachedValue() >= 15)
         mapSupplier =
               this.staticFieldLink(ReflectiveLinker24.site17(2325, 318918946647315L), true, Map.class);

      flagTester =
            this.fieldLinkTyped(ReflectiveLinker24.site18(2326, 318918946647315L), true,
                  boolean.class);
   }

   /**
    * Reads the static Map through mapSupplier with a null owner; usable only when the cached value
    * is 15 or more.
    */
   private Map getEntries()
   {
      return (Map) mapSupplier.getObject(null);
   }

   private Object applyPair(final Object p1, final Object p2)
   {
      return objectMapper.invoke(p1, p2);
   }

   /**
    * Unlike hashOf, which reads a field, this calls the static indexResolver with obj as its
    * argument.
    */
   private int indexOfObject(final Object obj)
   {
      return this.indexResolver.invokeInt(null, obj);
   }

   private Object convertValue(final Object obj)
   {
      return valueTransformer.invoke(obj);
   }

   /**
    * Static read through defaultSupplier with a null owner.
    */
   static Object getDefault(final ReflectiveLinker24 instance)
   {
      return instance.getDefaultValue();
   }

   /**
    * The field counterpart of findMethodInHierarchy: declared fields of cls first, then each
    * interface recursively.
    */
   private static Field findFieldInHierarchy(final Class cls,
         final String targetName, final Class returnClass)
   {
      Field field = ReflectiveLinker24.findDeclaredField(cls, targetName, returnClass);
      if (field != null) return field;

      final Class[] iflist = cls.getInterfaces();
      if (iflist != null) for (int n = 0; n < iflist.length; ++n)
      {
         field =
               ReflectiveLinker24.findFieldInHierarchy(iflist[n], targetName, returnClass);
         if (field != null) return field;
      }

      return null;
   }

   private Object lookupByNameInstance(final String name)
   {
      return stringLookup.invoke(null, name);
   }

   // Decodes the table entry selected by the id once and returns its index
   private static int decodeIndex(final long sig)
   {
      // The bits from bit 46 upward give the slot. A slot already decoded, or already resolved to
      // a non-String, is returned without further work.
      final int decadeSeed = (int) (sig >>> 46);
      if (decodedStrings[decadeSeed] != null) return decadeSeed;
      final Object cached = resolvedCache[decadeSeed];
      if (!(cached instanceof String)) return decadeSeed;
      final int offset;
      // Bits 42 to 47 select one of 64 offsets; the default covers the value 63.
      switch ((int) (sig >>> 42 & 0x3fl))
      {
         case 0: offset = 33; break;
         case 1: offset = 46; break;
         case 2: offset = 41; break;
         case 3: offset = 38; break;
         case 4: offset = 31; break;
         case 5: offset = 58; break;
         case 6: offset = 30; break;
         case 7: offset = 28; break;
         case 8: offset = 39; break;
         case 9: offset = 60; break;
         case 10: offset = 13; break;
         case 11: offset = 32; break;
         case 12: offset = 63; break;
         case 13: offset = 54; break;
         case 14: offset = 21; break;
         case 15: offset = 42; break;
         case 16: offset = 11; break;
         case 17: offset = 9; break;
         case 18: offset = 19; break;
         case 19: offset = 43; break;
         case 20: offset = 45; break;
         case 21: offset = 6; break;
         case 22: offset = 47; break;
         case 23: offset = 55; break;
         case 24: offset = 34; break;
         case 25: offset = 53; break;
         case 26: offset = 62; break;
         case 27: offset = 3; break;
         case 28: offset = 52; break;
         case 29: offset = 16; break;
         case 30: offset = 0; break;
         case 31: offset = 14; break;
         case 32: offset = 7; break;
         case 33: offset = 17; break;
         case 34: offset = 25; break;
         case 35: offset = 29; break;
         case 36: offset = 50; break;
         case 37: offset = 1; break;
         case 38: offset = 4; break;
         case 39: offset = 49; break;
         case 40: offset = 18; break;
         case 41: offset = 61; break;
         case 42: offset = 23; break;
         case 43: offset = 57; break;
         case 44: offset = 59; break;
         case 45: offset = 24; break;
         case 46: offset = 26; break;
         case 47: offset = 48; break;
         case 48: offset = 44; break;
         case 49: offset = 37; break;
         case 50: offset = 15; break;
         case 51: offset = 36; break;
         case 52: offset = 27; break;
         case 53: offset = 51; break;
         case 54: offset = 5; break;
         case 55: offset = 40; break;
         case 56: offset = 56; break;
         case 57: offset = 20; break;
         case 58: offset = 22; break;
         case 59: offset = 8; break;
         case 60: offset = 10; break;
         case 61: offset = 2; break;
         case 62: offset = 35; break;
         default: offset = 12; break;
      }
      // Six 7-bit groups, taken from bit 35 down to bit 0, each lose the offset modulo 128 to form
      // the key. Example: group 5 with offset 9 gives -4, wrapped to 124.
      final int[] decodeKey = new int[6];
      for (int n = 0; n < 6; ++n)
      {
         int x = (int) (sig >>> 7 * (5 - n) & 0x7fl) - offset;
         if (x < 0) x += 128;
         decodeKey[n] = x;
      }
      final char[] raw = ((String) cached).toCharArray();
      // Characters are XORed with the key cyclically. A zero key entry stops decoding and leaves
      // the remaining characters as stored.
      for (int n = 0; n < raw.length; ++n)
      {
         final int k = decodeKey[n % decodeKey.length];
         if (k == 0) break;
         raw[n] ^= k;
      }
      // Only the decoded text is stored; resolvedCache keeps its String until a resolver replaces
      // it.
      decodedStrings[decadeSeed] = new String(raw);
      return decadeSeed;
   }

   /**
    * The first time, loads the class by Class.forName on the decoded text and caches it. A lookup
    * failure becomes a RuntimeException carrying only the message text.
    */
   private static Class resolveClass(final long id)
   {
      Class result = null;
      final int index = decodeIndex(id);
      final Object stored = resolvedCache[index];
      try
      {
         if (stored instanceof String)
         {
            result = Class.forName(decodedStrings[index]);
            resolvedCache[index] = result;
            return result;
         }
      }
      catch (final Exception e)
      {
         throw new RuntimeException(e.toString());
      }
      // The slot already holds a Class here, either preset by initConstants or cached by an
      // earlier call.
      result = (Class) stored;
      return result;
   }

   static Map getEntriesVia(final ReflectiveLinker24 instance)
   {
      return instance.getEntries();
   }

   private int intOf(final Object p1)
   {
      return sizeReader.getInt(p1);
   }

   private static RenderException passThrough(final RenderException e)
   {
      return e;
   }

   /**
    * The decoded text is a class id, a name and a type id separated by char 8, with no trailing
    * separator, so the type id runs to the end; ids are base 36.
    */
   private static Field resolveField(final long id)
   {
      final int index = decodeIndex(id);
      final Object cached = resolvedCache[index];
      if (!(cached instanceof String)) return (Field) cached;
      final String sig = decodedStrings[index];
      int delim = sig.indexOf((char) 8);
      final long classId =
            Long.parseLong(sig.substring(0, delim), Character.MAX_RADIX);
      final Class currentClass = resolveClass(classId);
      int cpos = delim + 1;
      delim = sig.indexOf((char) 8, cpos);
      final String targetName = sig.substring(cpos, delim);
      cpos = delim + 1;
      final long typeId =
            Long.parseLong(sig.substring(cpos), Character.MAX_RADIX);
      final Class varClass = resolveClass(typeId);
      Field field;
      Class cls = currentClass;
      // For each class in the superclass chain, checks its declared fields, then all its
      // interfaces depth-first, before moving up.
      while (true)
      {
         field =
               ReflectiveLinker24.findDeclaredField(cls, targetName, varClass);
         if (field != null)
         {
            resolvedCache[index] = field;
            return field;
         }
         Class[] iflist;
         if ((iflist = cls.getInterfaces()) != null) for (int n = 0; n < iflist.length; ++n)
         {
            field =
                  ReflectiveLinker24.findFieldInHierarchy(iflist[n], targetName,
                        varClass);
            if (field != null)
            {
               resolvedCache[index] = field;
               return field;
            }
         }
         // Throws only after java.lang.Object itself has been searched.
         if (cls.getName().equals("java.lang.Object"))
         {
            final StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ")
                  .append(currentClass.getName());
            msg.append(' ').append(varClass.getName());
            msg.append(' ').append(targetName);
            throw new RuntimeException(msg.toString());
         }
         cls = cls.getSuperclass();
         // A chain that ends without reaching java.lang.Object continues from the class named by a
         // fixed id.
         if (cls == null)
            cls = resolveClass(251511539122676L);
      }
   }

   /**
    * Calls indexOfObject, the static indexResolver, on obj.
    */
   static int hashVia(final ReflectiveLinker24 instance, final Object obj)
   {
      return instance.indexOfObject(obj);
   }

   /**
    * subject is passed only below 23, where the dispatcher was linked with an extra parameter.
    */
   private void dispatchCall(final Object p1, final Object subject,
         final Object p3, final List p4)
   {
      if (Config3.getCachedValue() >= 23)
         voidDispatcher.invokeAndDiscard(p1, p3, p4);
      else
         voidDispatcher.invokeAndDiscard(p1, subject, p3, p4);
   }

   static void dispatchCallVia(final ReflectiveLinker24 instance,
         final Object p1, final Object subject, final Object p3, final List p4)
   {
      instance.dispatchCall(p1, subject, p3, p4);
   }

   static String describeVia(final ReflectiveLinker24 instance,
         final Object obj)
   {
      return instance.describeValue(obj);
   }

   private Object getDefaultValue()
   {
      return defaultSupplier.getObject(null);
   }

   /**
    * Slot 1 starts as a resolved Class with its text already set, so decodeIndex and resolveClass
    * return it directly. Slots 0, 2, 3 and 4 start as Strings and stay unresolved until first use.
    */
   private static void initConstants()
   {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * The site's first target collects every call argument into an Object[] and prepends lookup,
    * the site, prefix and methodType. This matches the (Lookup, MutableCallSite, String,
    * MethodType, Object[]) handle from bootstrapHandle1.
    */
   private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup,
         final String prefix, final MethodType methodType)
   {
      final MutableCallSite mcs = new MutableCallSite(methodType);
      try
      {
         MethodHandle target =
               ReflectiveLinker24.bootstrapHandle1();
         // The collector covers every parameter of methodType, so a trailing Long id arrives as
         // the array's last element.
         target =
               target.asCollector(Object[].class, methodType.parameterCount());
         final int idx = 0;
         target = MethodHandles.insertArguments(target, idx, lookup, mcs, prefix, methodType);
         mcs.setTarget(MethodHandles.explicitCastArguments(target, methodType));
      }
      catch (final Exception e)
      {
         // The failure message is built from prefix and methodType, with the cause attached.
         throw new RuntimeException(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append("").append(" : ").toString())
               .append(prefix).append(" : ").toString()).append(methodType.toString()).toString()).toString(), e);
      }
      return (CallSite) mcs;
   }

   /**
    * Generic throw: T is inferred as an unchecked type at the call site, so checked throwables
    * escape without being declared; it never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable t)
         throws T
   {
      throw (T) t;
   }

   /**
    * Links cell 0 once, on first use, building a call site of type (int, long)String through
    * bootstrapHandle0; each call then invokes its current target. A LinkageError raised while
    * linking is stored and rethrown by every later call.
    */
   private static String site0(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(0, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(0, null, e);
      }
      try
      {
         // invokeExact requires the static types int, long and the String cast to match the site
         // type exactly.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         // Throwables from the target propagate unchanged, checked ones included.
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Finds, once, a static method of this class typed (Lookup, String, MethodType)CallSite and
    * keeps it in cell 1. Reflective failures are turned into LinkageErrors by failure and cached
    * there.
    */
   private static MethodHandle bootstrapHandle0()
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                  ReflectiveLinker24.class, "", 
                  ReflectiveLinker24.bootstrapType0()), null);
      }
      catch(final ReflectiveOperationException e)
      {
         linked = CallSiteLinkage.keep(1, null, 
               CallSiteLinkage.failure(e));
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(1, null, e);
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType0()
   {
      final Class<?>[] ptypes = {MethodHandles.Lookup.class, 
            String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   /**
    * The type of every siteN call site, matching the (int, long) arguments the constructor passes.
    */
   private static MethodType bootstrapType1()
   {
      final Class<?>[] ptypes = {int.class, long.class};
      return MethodType.methodType(String.class, ptypes);
   }

   /**
    * Cell 2; the alternative sizeReader site used when the first constructor branch is not taken.
    */
   private static String site1(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(2, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(2, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 3; the indexResolver site.
    */
   private static String site2(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(3, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(3, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 4; the valueLookup site.
    */
   private static String site3(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(4, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(4, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 5; the nameLookup site, used only at 13.
    */
   private static String site4(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(5, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(5, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 6; the stringLookup site.
    */
   private static String site5(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(6, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(6, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 7; the defaultSupplier site for 35 and above.
    */
   private static String site6(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(7, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(7, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 8; the voidDispatcher site for 35 and above.
    */
   private static String site7(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(8, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(8, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 9; the valueTransformer site.
    */
   private static String site8(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(9, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(9, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 10; the defaultSupplier site for 23 to 34.
    */
   private static String site9(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(10, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(10, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 11; the voidDispatcher site for 23 to 34.
    */
   private static String site10(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(11, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(11, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 12; the defaultSupplier site below 23.
    */
   private static String site11(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(12, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(12, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 13; the voidDispatcher site below 23.
    */
   private static String site12(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(13, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(13, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 14; the pairCombiner site for 35 and above.
    */
   private static String site13(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(14, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(14, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 15; the objectMapper site for 35 and above.
    */
   private static String site14(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(15, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(15, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 16; the pairCombiner site below 35.
    */
   private static String site15(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(16, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(16, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 17; the objectMapper site below 35.
    */
   private static String site16(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(17, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(17, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 18; the mapSupplier site.
    */
   private static String site17(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(18, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(18, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Cell 19; the flagTester site.
    */
   private static String site18(final int arg, final long aux)
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(19, CallSiteLinkage.site(
                  ReflectiveLinker24.bootstrapHandle0(), MethodHandles.lookup(), 
                  "", ReflectiveLinker24.bootstrapType1()), null);
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(19, null, e);
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, aux);
      }
      catch(final Throwable t)
      {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Like bootstrapHandle0, but for cell 20 and the invokeBootstrap-shaped type from
    * bootstrapType2.
    */
   private static MethodHandle bootstrapHandle1()
   {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) try
      {
         linked =
            CallSiteLinkage.keep(20, MethodHandles.lookup().findStatic(
                  ReflectiveLinker24.class, "", 
                  ReflectiveLinker24.bootstrapType2()), null);
      }
      catch(final ReflectiveOperationException e)
      {
         linked = CallSiteLinkage.keep(20, null, 
               CallSiteLinkage.failure(e));
      }
      catch(final LinkageError e)
      {
         linked = CallSiteLinkage.keep(20, null, e);
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType2()
   {
      final Class<?>[] ptypes = {MethodHandles.Lookup.class, 
            MutableCallSite.class, String.class, MethodType.class, 
            Object[].class};
      return MethodType.methodType(Object.class, ptypes);
   }

   /**
    * Write-once holder per cell. Cell 0 and cells 2 to 19 belong to the siteN methods; cells 1 and
    * 20 belong to the bootstrap handles.
    */
   private static final class CallSiteLinkage
   {
      /**
       * 21 cells, indexes 0 to 20.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells =
            new AtomicReferenceArray(21);

      final Object value;

      final LinkageError error;

      CallSiteLinkage(final Object v, final LinkageError e)
      {
         value = v;
         error = e;
      }

      static CallSiteLinkage keep(final int i, final Object v,
            final LinkageError e)
      {
         // compareAndSet keeps the first stored result. A thread that loses the race returns the
         // winner's, so all callers see the same link or error.
         CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
         return (CallSiteLinkage.cells.get(i));
      }

      Object get()
      {
         // A cached error is rethrown on every access, so a failed link is never retried.
         if (error != null) throw error;
         return value;
      }

      static Object site(final MethodHandle boot, final Object...p)
      {
         try
         {
            // p is (lookup, name, type). The result must be a CallSite whose target type equals
            // p[2]; otherwise an exception is raised and wrapped below.
            final Object c = boot.invokeWithArguments(p);
            if (!(c instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) c).getTarget().type().equals(p[2]))
               throw new WrongMethodTypeException();
            return c;
         }
         catch(final Error z)
         {
            throw z;
         }
         catch(final Throwable t)
         {
            // Errors pass through unchanged. Any other throwable is wrapped in
            // BootstrapMethodError, itself a LinkageError, so the siteN caller caches it.
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(final MethodHandle boot, final Object...p)
      {
         try
         {
            if (boot.type().parameterCount() < 2
               || boot.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) p[2]).invoke(
                  boot.invokeWithArguments(p));
         }
         catch(final Error z)
         {
            throw z;
         }
         catch(final Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
       * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
       * Error counterparts, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(final ReflectiveOperationException e)
      {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
         LinkageError result = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            result = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            result = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            result = new NoSuchFieldError(e.getMessage());
         // The new error's cause is the original's cause when present, else the original
         // exception.
         result.initCause(e.getCause() == null ? e : e.getCause());
         return result;
      }

      /**
       * The same unchecked rethrow as the outer class's rethrow.
       */
      static <T extends Throwable> RuntimeException pass(final Throwable t)
            throws T
      {
         throw (T) t;
      }
   }
}
