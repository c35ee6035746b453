/*
 * Builds a BaseHook whose ChoiceGroup holds two FlaggedNode entries and a description, with their
 * text coming from lazily linked call sites. The rest of the class is a self-contained linkage
 * layer. A packed long key selects one of five pool slots, and decryptString XOR-decodes that slot
 * once. loadClass, loadField and loadMethod then parse the decoded descriptor and cache the
 * resolved Class, Field or Method back into the same slot. Each site* helper links one
 * MutableCallSite through bootstrapCallSite; its first call runs invokeBootstrap, which resolves a
 * handle with resolveHandle, installs it as the target and invokes it, while Linkage cells keep
 * each link's result or error.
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

public class ReflectiveBridge10 extends BaseHook {
   /**
    * Per-slot state: an encoded String until a loader replaces it with the resolved Class, Field
    * or Method; the loaders test instanceof String to tell unresolved slots from resolved ones.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded text per slot, written at most once by decryptString; null means the slot has not
    * been decoded yet.
    */
   private static final String[] decryptedStrings = new String[5];
   public final FlaggedNode nameHolder;
   public final ChoiceGroup owner3;
   /**
    * Field initializers run after the super constructor and before the constructor body, so this
    * node already exists when owner3 is created from it.
    */
   public final FlaggedNode valueHolder = new FlaggedNode(siteValueHolder(3004, 342068268036308L));

   static {
      initStrings();
   }

   // Decodes the pooled string whose index is packed into the upper bits of the key.
   private static int decryptString(long metadata) {
      // The slot index is everything from bit 46 up, so only keys whose top bits give 0 to 4 fit
      // the five-slot arrays.
      int decryptionParam = (int) (metadata >>> 46);
      // A slot is decoded at most once; later calls return the index without touching the text
      // again.
      if (decryptedStrings[decryptionParam] != null) {
         return decryptionParam;
      }
      // A slot that no longer holds a String has already been resolved, so there is nothing to
      // decode.
      if (!(resolvedCache[decryptionParam] instanceof String)) {
         return decryptionParam;
      }
      char[] encryptedString = ((String) resolvedCache[decryptionParam]).toCharArray();
      int xorKeyIndex;

      // Six bits starting at bit 42 pick an offset from this 64-way table; the value 63 is the
      // only one that reaches the default.
      switch ((int) (metadata >>> 42 & 0x3fL)) {
         case 0:
            xorKeyIndex = 37;
            break;
         case 1:
            xorKeyIndex = 31;
            break;
         case 2:
            xorKeyIndex = 2;
            break;
         case 3:
            xorKeyIndex = 27;
            break;
         case 4:
            xorKeyIndex = 48;
            break;
         case 5:
            xorKeyIndex = 21;
            break;
         case 6:
            xorKeyIndex = 54;
            break;
         case 7:
            xorKeyIndex = 35;
            break;
         case 8:
            xorKeyIndex = 3;
            break;
         case 9:
            xorKeyIndex = 39;
            break;
         case 10:
            xorKeyIndex = 29;
            break;
         case 11:
            xorKeyIndex = 34;
            break;
         case 12:
            xorKeyIndex = 53;
            break;
         case 13:
            xorKeyIndex = 14;
            break;
         case 14:
            xorKeyIndex = 45;
            break;
         case 15:
            xorKeyIndex = 52;
            break;
         case 16:
            xorKeyIndex = 33;
            break;
         case 17:
            xorKeyIndex = 16;
            break;
         case 18:
            xorKeyIndex = 22;
            break;
         case 19:
            xorKeyIndex = 7;
            break;
         case 20:
            xorKeyIndex = 10;
            break;
         case 21:
            xorKeyIndex = 32;
            break;
         case 22:
            xorKeyIndex = 18;
            break;
         case 23:
            xorKeyIndex = 62;
            break;
         case 24:
            xorKeyIndex = 4;
            break;
         case 25:
            xorKeyIndex = 40;
            break;
         case 26:
            xorKeyIndex = 6;
            break;
         case 27:
            xorKeyIndex = 1;
            break;
         case 28:
            xorKeyIndex = 47;
            break;
         case 29:
            xorKeyIndex = 19;
            break;
         case 30:
            xorKeyIndex = 50;
            break;
         case 31:
            xorKeyIndex = 60;
            break;
         case 32:
            xorKeyIndex = 57;
            break;
         case 33:
            xorKeyIndex = 42;
            break;
         case 34:
            xorKeyIndex = 11;
            break;
         case 35:
            xorKeyIndex = 0;
            break;
         case 36:
            xorKeyIndex = 49;
            break;
         case 37:
            xorKeyIndex = 24;
            break;
         case 38:
            xorKeyIndex = 59;
            break;
         case 39:
            xorKeyIndex = 12;
            break;
         case 40:
            xorKeyIndex = 26;
            break;
         case 41:
            xorKeyIndex = 56;
            break;
         case 42:
            xorKeyIndex = 5;
            break;
         case 43:
            xorKeyIndex = 61;
            break;
         case 44:
            xorKeyIndex = 36;
            break;
         case 45:
            xorKeyIndex = 44;
            break;
         case 46:
            xorKeyIndex = 20;
            break;
         case 47:
            xorKeyIndex = 15;
            break;
         case 48:
            xorKeyIndex = 9;
            break;
         case 49:
            xorKeyIndex = 25;
            break;
         case 50:
            xorKeyIndex = 38;
            break;
         case 51:
            xorKeyIndex = 41;
            break;
         case 52:
            xorKeyIndex = 8;
            break;
         case 53:
            xorKeyIndex = 63;
            break;
         case 54:
            xorKeyIndex = 51;
            break;
         case 55:
            xorKeyIndex = 17;
            break;
         case 56:
            xorKeyIndex = 55;
            break;
         case 57:
            xorKeyIndex = 30;
            break;
         case 58:
            xorKeyIndex = 28;
            break;
         case 59:
            xorKeyIndex = 13;
            break;
         case 60:
            xorKeyIndex = 46;
            break;
         case 61:
            xorKeyIndex = 43;
            break;
         case 62:
            xorKeyIndex = 23;
            break;
         default:
            xorKeyIndex = 58;
            break;
      }

      // Six 7-bit groups are taken from bits 35–41 down to bits 0–6, and each is reduced by the
      // offset modulo 128. For example, a group of 5 with offset 37 gives 5 - 37 = -32, then +128
      // = 96. Because a group is below 128 and an offset is at most 63, one +128 is always enough.
      int[] xorKeys = new int[6];

      for (int i = 0; i < xorKeys.length; i++) {
         xorKeys[i] = (int) ((metadata >>> 7 * (5 - i)) & 127L);
         xorKeys[i] -= xorKeyIndex;
         if (xorKeys[i] < 0) {
            xorKeys[i] += 128;
         }
      }
      // Characters are XORed with the six keys in turn (character 7 uses key 7 % 6 = 1); a zero
      // key ends decoding at that position and leaves the remaining characters as they were.
      for (int i = 0; i < encryptedString.length; i++) {
         int key = xorKeys[i % xorKeys.length];
         if (key == 0) {
            break;
         }
         encryptedString[i] ^= key;
      }
      // resolvedCache still holds the encoded String here; the loaders replace it once the
      // descriptor is resolved.
      decryptedStrings[decryptionParam] = new String(encryptedString);
      return decryptionParam;
   }

   /**
    * Returns the Class for a slot. The first time, it runs Class.forName on the decoded name and
    * caches the result; later calls return the cached object. A failure in that step becomes a
    * RuntimeException carrying only the exception's text.
    */
   private static Class loadClass(long metadata) {
      int classMetaId = decryptString(metadata);
      Object cached = resolvedCache[classMetaId];
      Class classLoaded;
      try {
         if (cached instanceof String) {
            classLoaded = Class.forName(decryptedStrings[classMetaId]);
            resolvedCache[classMetaId] = classLoaded;
            return classLoaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      classLoaded = (Class) cached;
      return classLoaded;
   }

   // Resolves a field from its descriptor: owner, name and type separated by '\b'.
   private static Field loadField(long metadata) {
      Class ownerClass;
      String fieldName;
      Class fieldType;
      Field field;
      int fieldMetaId = decryptString(metadata);

      if (resolvedCache[fieldMetaId] instanceof String) {
         String fieldData = decryptedStrings[fieldMetaId];
         // Layout: base-36 owner key, '\b', field name, '\b', base-36 type key running to the end
         // of the text. Each key is itself a packed slot key resolved through loadClass; for
         // example, the text "zz" parses to 35*36 + 35 = 1295.
         int currentPos = 0;
         int nextPos = fieldData.indexOf('\b');
         ownerClass = loadClass(Long.parseLong(fieldData.substring(currentPos, nextPos), 36));
         currentPos = nextPos + 1;
         nextPos = fieldData.indexOf('\b', currentPos);
         fieldName = fieldData.substring(currentPos, nextPos);
         currentPos = nextPos + 1;
         fieldType = loadClass(Long.parseLong(fieldData.substring(currentPos), 36));

         Class currentClass = ownerClass;

         // Each level of the superclass chain is checked in two steps: fields declared by the
         // class itself, then each interface's hierarchy. The first hit is cached in the slot, so
         // later calls skip the search.
         while (true) {
            field = findDeclaredField(currentClass, fieldName, fieldType);
            if (field != null) {
               resolvedCache[fieldMetaId] = field;
               break;
            }
            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     resolvedCache[fieldMetaId] = field;
                     return field;
                  }
               }
            }
            // Reaching Object without a match raises a RuntimeException naming the owner, the
            // field type and the field name.
            if (currentClass.getName().equals("java.lang.Object")) {
               StringBuffer errorSb = new StringBuffer();
               errorSb.append("" + 'N' + 'o' + 'S' + 'u' + 'c' + 'h');
               errorSb.append("Field");
               errorSb.append("Exception");
               errorSb.append(" in ");
               errorSb.append(ownerClass.getName());
               errorSb.append(' ');
               errorSb.append(fieldType.getName());
               errorSb.append(' ');
               errorSb.append(fieldName);
               throw new RuntimeException(errorSb.toString());
            }
            currentClass = currentClass.getSuperclass();
            // A class with no superclass, such as an interface owner, does not end the walk; the
            // search continues from the class at a fixed key.
            if (currentClass == null) {
               currentClass = loadClass(222960187470997L);
            }
         }
      } else {
         field = (Field) resolvedCache[fieldMetaId];
      }
      return field;
   }

   // Resolves a method from its descriptor: owner, name, parameter types and finally the return type.
   private static Method loadMethod(long metadata) {
      Class ownerClass;
      String methodName;
      Class returnType;
      Method method;
      int methodMetaId = decryptString(metadata);

      if (resolvedCache[methodMetaId] instanceof String) {
         String methodData = decryptedStrings[methodMetaId];
         int currentPos = 0;
         int nextPos = methodData.indexOf('\b');
         ownerClass = loadClass(Long.parseLong(methodData.substring(currentPos, nextPos), 36));
         currentPos = nextPos + 1;
         nextPos = methodData.indexOf('\b', currentPos);
         methodName = methodData.substring(currentPos, nextPos);

         // Counts type keys after the name, and every key, including the last, must be followed by
         // '\b'. For example, "name\ba\bb\bc\b" finds separators after a, b and c before indexOf
         // returns -1, so paramCount is 3.
         int paramCount = -1;
         int nameEnd = nextPos;

         while (true) {
            paramCount++;
            nextPos++;
            nextPos = methodData.indexOf('\b', nextPos);
            if (nextPos <= -1) {
               break;
            }
         }
         // Holds every type key except the last, which is the return type; in the example above, a
         // and b fill paramTypes and c becomes returnType.
         Class[] paramTypes = new Class[paramCount - 1];
         returnType = null;
         currentPos = nameEnd + 1;
         // Keys are parsed in order; each overwrites returnType, so after the loop it holds the
         // last key while the earlier ones have been copied into paramTypes.
         for (int i = 0; i < paramCount; i++) {
            nextPos = methodData.indexOf('\b', currentPos);
            returnType = loadClass(Long.parseLong(methodData.substring(currentPos, nextPos), 36));
            if (i < paramCount - 1) {
               paramTypes[i] = returnType;
            }
            currentPos = nextPos + 1;
         }

         Class currentClass = ownerClass;
         // First pass: only methods declared on the owner and its superclasses, from the owner
         // upward; the first hit is cached in the slot.
         while (true) {
            method = findDeclaredMethod(currentClass, methodName, returnType, paramCount - 1, paramTypes);
            if (method != null) {
               resolvedCache[methodMetaId] = method;
               return method;
            }
            if (currentClass.getName().equals("java.lang.Object")) {
               break;
            }
            currentClass = currentClass.getSuperclass();
            // A chain with no superclass ends the first pass here instead of walking further.
            if (currentClass == null) {
               loadClass(222960187470997L);
               break;
            }
         }

         // Second pass: the interface hierarchies of each class on the chain, so interface
         // declarations are searched only after the class methods have been ruled out.
         currentClass = ownerClass;
         while (true) {
            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount - 1, paramTypes);
                  if (method != null) {
                     resolvedCache[methodMetaId] = method;
                     return method;
                  }
               }
            }
            if (currentClass.getName().equals("java.lang.Object")) {
               break;
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
               currentClass = loadClass(222960187470997L);
            }
         }

         // Both passes failed, so the error message lists the owner, return type, name and
         // parameter types.
         StringBuffer errorSb = new StringBuffer();
         errorSb.append("" + 'N' + 'o' + 'S' + 'u' + 'c' + 'h');
         errorSb.append("Method");
         errorSb.append("Exception");
         errorSb.append(" in ");
         errorSb.append(ownerClass.getName());
         errorSb.append(' ');
         errorSb.append(returnType.getName());
         errorSb.append(' ');
         errorSb.append(methodName);
         errorSb.append('(');
         for (int i = 0; i < paramCount - 1; i++) {
            errorSb.append(paramTypes[i].getName());
            if (i + 1 < paramCount - 1) {
               errorSb.append(", ");
            }
         }
         errorSb.append(')');
         throw new RuntimeException(errorSb.toString());
      } else {
         method = (Method) resolvedCache[methodMetaId];
      }
      return method;
   }

   /**
    * Order matters here: the BaseHook constructor runs first with constants and
    * WeatherWidget.class. Then come the name node, the ChoiceGroup (which gets nameHolder twice
    * plus valueHolder), the description, and finally the group's registration with addSettings.
    * nameHolder must be built before owner3 receives it.
    */
   public ReflectiveBridge10() {
      super(Constants.string(3002), Defaults.tertiary, Constants.string(3003), WeatherWidget.class);
      nameHolder = new FlaggedNode(siteNameHolder(3005, 342068268036308L));
      owner3 = ChoiceGroup.create(this, siteOwner(3006, 342068268036308L), nameHolder, nameHolder, valueHolder);
      setDescription(siteLabel(3007, 342068268036308L));
      addSettings(owner3);
   }

   /**
    * Searches only methods declared directly on clazz. A method matches on exact name, identical
    * return class, a parameter count equal to index and identical parameter classes in order; the
    * first match is returned, or null.
    */
   private static Method findDeclaredMethod(Class<?> clazz, String name, Class returnType, int index, Class[] paramTypes) {
      Method[] methods = clazz.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name)
                 && methods[i].getReturnType() == returnType) {
            Class[] currentParams = methods[i].getParameterTypes();
            if (currentParams.length == index) {
               boolean paramMismatch = false;
               for (int j = 0; j < index; j++) {
                  if (currentParams[j] != paramTypes[j]) {
                     paramMismatch = true;
                     break;
                  }
               }
               if (!paramMismatch) {
                  return methods[i];
               }
            }
         }
      }
      return null;
   }

   /**
    * Fields declared directly by clazz, matched on exact name and identical type class; null when
    * none match.
    */
   private static Field findDeclaredField(Class clazz, String name, Class type) {
      Field[] fields = clazz.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         if (fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }
      return null;
   }

   /**
    * Depth-first search: checks the given interface itself, then each super-interface recursively
    * in declaration order; the first hit wins.
    */
   private static Method findMethodInInterfaces(Class child, String methodName, Class retType, int length, Class[] parameter) {

      Method found = ReflectiveBridge10.findDeclaredMethod(child, methodName, retType, length, parameter);

      if (found != null) {
         return found;
      } else {

         Class[] interfaces = child.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               found = findMethodInInterfaces(interfaces[i], methodName, retType, length, parameter);

               if (found != null) {
                  return found;
               }
            }
         }
         return null;
      }
   }

   /**
    * Same depth-first order as findMethodInInterfaces, applied to fields: the interface itself
    * first, then its super-interfaces recursively.
    */
   private static Field findFieldInInterfaces(Class child, String fieldName, Class fieldType) {
      Field found = ReflectiveBridge10.findDeclaredField(child, fieldName, fieldType);

      if (found != null) {
         return found;
      } else {

         Class[] interfaces = child.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
               if (found != null) {
                  return found;
               }
            }
         }
         return null;
      }

   }

   /**
    * Slot 1 starts resolved as int.class with its text already present, so loadClass returns it
    * directly without Class.forName. Slots 0 and 2 to 4 start as String entries, which the loaders
    * treat as unresolved.
    */
   private static void initStrings() {
      resolvedCache[0] = "";
      resolvedCache[4] = "";
      resolvedCache[3] = "";
      resolvedCache[2] = "";
      resolvedCache[1] = int.class;
      decryptedStrings[1] = "java/lang/Integer";
   }

   /**
    * Throws any Throwable unwrapped, checked or not, by casting through an unchecked type
    * parameter. It never returns; the RuntimeException return type only lets callers write throw
    * rethrow(ex).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
      throw (T) ex;
   }

   /**
    * Holds one link outcome, a value or an error, per cell. Cells 0 and 2 to 4 hold call sites,
    * cell 1 the bootstrap handle and cell 5 the invoker handle.
    */
   private static final class Linkage {

      // This is all just infrastructure for managing late-bound links to method handles.

      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

      final Object value; final LinkageError error;
      Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

      /**
       * compareAndSet keeps only the first outcome stored; if another thread linked first, that
       * stored result is returned instead of the new one, so all callers see the same value or
       * error.
       */
      static Linkage keep(int which, Object value, LinkageError error) {
         cells.compareAndSet(which, null, new Linkage(value, error));
         return cells.get(which);
      }

      /**
       * The stored error is rethrown on every call, so a failed link keeps failing the same way
       * instead of retrying.
       */
      Object get() {
         if (error != null)
            throw error;
         return value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
       * CallSite whose target type equals the requested type. Errors pass through unchanged; any
       * other failure is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object value = bootstrap.invokeWithArguments(arguments);
            if (!(value instanceof CallSite))
               throw new ClassCastException();
            if (!((CallSite) value).getTarget().type().equals(arguments[2/*Site Signature*/]))
               throw new WrongMethodTypeException();
            return value;
         }
         catch (Error ex) {
            throw ex;
         }
         catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }

      /**
       * Accepts only bootstraps with at least two parameters and a Lookup first. The result goes
       * through identity for the class in arguments[2], which casts it to that type; a mismatch is
       * wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if ((bootstrap.type().parameterCount() < 2) ||
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         }
         catch (Error ex) {
            throw ex;
         }
         catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError. An existing LinkageError cause is returned as
       * it is. Otherwise illegal access, missing method and missing field get their Error
       * counterparts, anything else becomes IncompatibleClassChangeError, and the cause, or the
       * exception itself, is attached.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError)
            return (LinkageError) ex.getCause();
         LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException)
            error = new IllegalAccessError(ex.getMessage());
         if (ex instanceof NoSuchMethodException)
            error = new NoSuchMethodError(ex.getMessage());
         if (ex instanceof NoSuchFieldException)
            error = new NoSuchFieldError(ex.getMessage());
         error.initCause((ex.getCause() == null) ? ex : ex.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow; the site helpers use it so exceptions from the call
       * propagate unwrapped.
       */
      @SuppressWarnings("unchecked") static <T extends Throwable>
      RuntimeException pass(Throwable ex) throws T {
         throw (T) ex;
      }
   }

   /**
    * On first use, links cell 0 to a call site of type (int, long) -> String; a link error is
    * stored instead, so later calls rethrow it. invokeExact then needs the id and key types and
    * the String cast to match stringSiteType exactly.
    */
   private static String siteValueHolder(int id, long metadata) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null)
         try {
            linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                    null);
         }
         catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, metadata);
      }
      catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Looks up a static method of bootstrapType on this class once, caching either the handle or
    * the LinkageError built by failure in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
         try {
            linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(ReflectiveBridge10.class, "", bootstrapType()),
                    null);
         }
         catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         }
         catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      return (MethodHandle) linked.get();
   }

   /**
    * Same shape as bootstrapCallSite: Lookup, name and MethodType in, CallSite out.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   /**
    * The (int, long) -> String type that every site* helper both requests and invokes exactly.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Same as siteValueHolder, but on cell 2.
    */
   private static String siteNameHolder(int id, long metadata) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
         try {
            linked = Linkage.keep(2,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                    null);
         }
         catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, metadata);
      }
      catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Same as siteValueHolder, but on cell 3.
    */
   private static String siteOwner(int id, long metadata) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
         try {
            linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                    null);
         }
         catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, metadata);
      }
      catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Same as siteValueHolder, but on cell 4.
    */
   private static String siteLabel(int id, long metadata) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
         try {
            linked = Linkage.keep(4,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                    null);
         }
         catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, metadata);
      }
      catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Looks up a static method of invokerType on this class once, caching either the handle or the
    * failure in cell 5.
    */
   private static MethodHandle invokerHandle() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null)
         try {
            linked = Linkage.keep(5,
                    MethodHandles.lookup().findStatic(ReflectiveBridge10.class, "", invokerType()),
                    null);
         }
         catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         }
         catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches invokeBootstrap's parameters: lookup, call site, name, site type and the collected
    * call arguments, returning Object.
    */
   private static MethodType invokerType() {
      return MethodType.methodType(Object.class,
              MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
   }

   /**
    * Runs on a site's first call. The last argument is the packed key, which resolveHandle turns
    * into a handle; the handle is cast to the site type and installed, so later calls go straight
    * to it. This first call then spreads every argument, key included, into the handle; failures
    * are rethrown unwrapped. The key must arrive boxed as a Long for the cast to work.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType mt, Object[] arg) {
      try {
         MethodHandle target = resolveHandle(lookup, cs, name, mt, (long) arg[arg.length - 1]);
         cs.setTarget(MethodHandles.explicitCastArguments(target, mt));
         return target.asSpreader(Object[].class, arg.length).invoke(arg);
      }
      catch (Throwable ex) {
         throw ReflectiveBridge10.<RuntimeException>rethrow(ex);
      }
   }

   /**
    * The initial target is invokerHandle with lookup, site, name and type bound in front, and the
    * call's own arguments collected into an Object[]. explicitCastArguments adapts that
    * Object-returning handle to the site type. Any setup failure becomes a RuntimeException naming
    * the name and type.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
      MutableCallSite cs = new MutableCallSite(mt);
      MethodHandle target;
      try {
         target = MethodHandles.insertArguments(
                 invokerHandle().asCollector(Object[].class, mt.parameterCount()), 0, lookup, cs, name, mt);
         target = MethodHandles.explicitCastArguments(target, mt);
         cs.setTarget(target);
         return cs;
      }
      catch (Exception ex) {
         throw new RuntimeException("" + " : " + name + " : " + mt.toString(), ex);
      }
   }

   /**
    * The first character of the site name picks the handle kind. Codes 210, 66, 113 and 100
    * resolve a field and give a getter, setter, static getter or static setter. Otherwise a method
    * is resolved: 237 gives a virtual handle, 68 a static one, and anything else a special handle
    * with the declaring class as caller.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType mt, long metadata) {
      char overloadActionk = name.charAt(0);
      Field resolvedField = null;
      Method resolvedMethod = null;
      MethodHandle resultHandle;
      try {
         //FieldHandle
         if ((overloadActionk == 210 || overloadActionk == 66 || overloadActionk == 113 || overloadActionk == 100)) {
            resolvedField = loadField(metadata);
            Class declaringClass = resolvedField.getDeclaringClass();
            String fieldName = resolvedField.getName();
            Class fieldType = resolvedField.getType();
            switch (overloadActionk) {
               case 210: resultHandle = caller.findGetter(declaringClass, fieldName, fieldType); break;
               case 66: resultHandle = caller.findSetter(declaringClass, fieldName, fieldType); break;
               case 113: resultHandle = caller.findStaticGetter(declaringClass, fieldName, fieldType); break;
               default:  resultHandle = caller.findStaticSetter(declaringClass, fieldName, fieldType); break;
            }
         } else {
            //default for method handle
            resolvedMethod = loadMethod(metadata);
            Class ownerClass = resolvedMethod.getDeclaringClass();
            String methodName = resolvedMethod.getName();
            Class returnType = resolvedMethod.getReturnType();
            // The MethodType is rebuilt from the resolved Method, so the lookup uses that method's
            // exact signature rather than the site's.
            MethodType newMt = MethodType.methodType(returnType, resolvedMethod.getParameterTypes());
            switch (overloadActionk) {
               case 237: resultHandle = caller.findVirtual(ownerClass, methodName, newMt); break;
               case 68: resultHandle = caller.findStatic(ownerClass, methodName, newMt); break;
               default:  resultHandle = caller.findSpecial(ownerClass, methodName, newMt, ownerClass); break;
            }

         }
         // Inserts an ignored long parameter at the site's last position, so the handle accepts
         // the key that every call passes last. For example, a static (int) -> String method
         // becomes (int, long) -> String, matching stringSiteType.
         resultHandle = MethodHandles.dropArguments(resultHandle, mt.parameterCount() - 1, long.class);
         return resultHandle;
      }
      catch (Exception e) {
         // The message names the exception class, the member resolved so far (or " null " if none)
         // and the exception's text.
         throw new RuntimeException(e.getClass().getName() + " : "
                 + (resolvedField != null ? resolvedField.toString()
                 : resolvedMethod != null ? resolvedMethod.toString() : " null ")
                 + " : " + e.toString());
      }
   }
}
