/*
 * Holds one profile read from a Gson JSON object: two nullable arrays, a map of ResourceRecord
 * keyed by UUID and a map of Account keyed by account id. fromJson reads four members whose names
 * come at run time from stringSite0 to stringSite3, and toString gets its labels from stringSite4
 * to stringSite7. Each string site builds a CallSite once, caches it in a CallLinkage cell and
 * invokes its target with an id and a key. bootstrapCallSite and invokeBootstrap link a
 * MutableCallSite on its first call to a field or method handle found by resolveField or
 * resolveMethod. Those resolvers read descriptors that decodeString decodes into the shared
 * decodedStrings and resolvedCache tables, which the static initializer fills before any lookup.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * The getters return the stored references, so a change made through a returned map changes this
 * object's map.
 */
public class ProfileData {
   /**
    * Null when JsonFields.getJsonArray gave no array during fromJson.
    */
   @Nullable
   private final JsonArray items;
   /**
    * Keys are parsed from the JSON member names. fromJson fills a LinkedHashMap, so iteration
    * follows document order.
    */
   private final Map<UUID, ResourceRecord> sessions;
   /**
    * Keyed by each Account's own id, not by the JSON member name. A later account with the same id
    * replaces the value but keeps the first entry's position.
    */
   private final Map<Long, Account> records;
   @Nullable
   private final JsonArray extras;
   /**
    * Decoded text per table index, filled lazily by decodeString; null means that index has not
    * been decoded yet.
    */
   private static final String[] decodedStrings;
   /**
    * Per index, either the still-encoded String or the resolved Class, Method or Field. Its length
    * of 5 limits usable indexes to 0 to 4.
    */
   private static final Object[] resolvedCache = new Object[5];

   static {
      // resolvedCache is already allocated because static initializers run in textual order.
      // decodedStrings must exist before initStringTable writes into it.
      decodedStrings = new String[5];
      initStringTable();
   }

   ProfileData(@Nullable JsonArray items, Map<UUID, ResourceRecord> sessions, Map<Long, Account> records, @Nullable JsonArray extras) {
      this.items = items;
      this.sessions = sessions;
      this.records = records;
      this.extras = extras;
   }

   /**
    * Returns null for a null or JSON-null input. Any other element must be an object, or Gson's
    * getAsJsonObject throws IllegalStateException.
    */
   @Nullable
   @Contract("!null -> !null; null -> null")
   public static ProfileData fromJson(@Nullable JsonElement json) {
      if (json != null && !json.isJsonNull()) {
         JsonObject object = json.getAsJsonObject();
         Map<UUID, ResourceRecord> sessions = new LinkedHashMap<>();
         Map<Long, Account> records = new LinkedHashMap<>();
         // If the sessions object is absent, the map stays empty.
         JsonObject sessionsJson = JsonFields.getJsonObject(object, stringSite0(3378, 341969073881318L));
         if (sessionsJson != null) {
            for(Map.Entry<String, JsonElement> entry : sessionsJson.entrySet()) {
               ResourceRecord record = ResourceRecord.fromJson(entry.getValue());
               // Entries for which ResourceRecord.fromJson returns null are skipped.
               if (record != null) {
                  // A member name that is not a valid UUID makes UUID.fromString throw
                  // IllegalArgumentException, which aborts the whole parse.
                  sessions.put(UUID.fromString(entry.getKey()), record);
               }
            }
         }

         JsonObject recordsJson = JsonFields.getJsonObject(object, stringSite1(3379, 341969073881318L));
         if (recordsJson != null) {
            for(Map.Entry<String, JsonElement> entry : recordsJson.entrySet()) {
               Account account = Account.fromJson(entry.getValue());
               if (account != null) {
                  records.put(account.getId(), account);
               }
            }
         }

         // The arrays are stored exactly as JsonFields returns them, so either may be null.
         return new ProfileData(
            JsonFields.getJsonArray(object, stringSite2(3380, 341969073881318L)),
            sessions,
            records,
            JsonFields.getJsonArray(object, stringSite3(3381, 341969073881318L))
         );
      } else {
         return null;
      }
   }

   @Nullable
   public JsonArray getItems() {
      return this.items;
   }

   public Map<UUID, ResourceRecord> getSessions() {
      return this.sessions;
   }

   public Map<Long, Account> getRecords() {
      return this.records;
   }

   @Nullable
   public JsonArray getExtras() {
      return this.extras;
   }

   @Override
   public String toString() {
      // Labels come from the runtime string sites. Null fields print as "null" through string
      // concatenation.
      return stringSite4(3382, 341969073881318L) + this.items + stringSite5(3383, 341969073881318L) + this.sessions + stringSite6(3384, 341969073881318L) + this.records + stringSite7(3385, 341969073881318L) + this.extras + '}';
   }

   /**
    * First call for an index: the cache holds a String, so Class.forName loads the decoded name
    * and the Class replaces it. Later calls return the cached Class.
    */
   private static Class resolveClass(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];

      Class type;
      try {
         if (cached instanceof String) {
            // Entry 1 never reaches this line, because initStringTable stores int.class there in
            // place of a String.
            type = Class.forName(decodedStrings[index]);
            resolvedCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         // The cause is not attached; only its toString text is carried in the message.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static void initStringTable() {
      // A String value marks an entry as unresolved. decodeString decodes it, and the resolvers
      // later replace it.
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      // Filling decodedStrings[1] makes decodeString return at once for index 1.
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Matches only fields declared directly on owner, of any access, by name and identical type.
    * Inherited fields are the callers' concern. Returns null when nothing matches.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field field = null;
      Field[] fields = owner.getDeclaredFields();
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // Decodes the table entry selected by the key on first use and returns its index.
   private static int decodeString(long key) {
      // The top 18 bits select the table entry; for example, a key whose top bits hold 3 selects
      // entry 3.
      int index = (int)(key >>> 46);
      // Each index is decoded at most once; later calls return right away.
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object encoded = resolvedCache[index];
         // A non-String entry has already been resolved or preset, so there is nothing to decode.
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 (0 to 63) choose a shift from a fixed table, and 63 falls to the
            // default. Bits 46 and 47 are shared with the index.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 5;
                  break;
               case 1:
                  shift = 57;
                  break;
               case 2:
                  shift = 34;
                  break;
               case 3:
                  shift = 12;
                  break;
               case 4:
                  shift = 39;
                  break;
               case 5:
                  shift = 0;
                  break;
               case 6:
                  shift = 59;
                  break;
               case 7:
                  shift = 21;
                  break;
               case 8:
                  shift = 10;
                  break;
               case 9:
                  shift = 17;
                  break;
               case 10:
                  shift = 55;
                  break;
               case 11:
                  shift = 52;
                  break;
               case 12:
                  shift = 63;
                  break;
               case 13:
                  shift = 54;
                  break;
               case 14:
                  shift = 18;
                  break;
               case 15:
                  shift = 48;
                  break;
               case 16:
                  shift = 27;
                  break;
               case 17:
                  shift = 24;
                  break;
               case 18:
                  shift = 8;
                  break;
               case 19:
                  shift = 44;
                  break;
               case 20:
                  shift = 23;
                  break;
               case 21:
                  shift = 15;
                  break;
               case 22:
                  shift = 37;
                  break;
               case 23:
                  shift = 11;
                  break;
               case 24:
                  shift = 33;
                  break;
               case 25:
                  shift = 47;
                  break;
               case 26:
                  shift = 32;
                  break;
               case 27:
                  shift = 29;
                  break;
               case 28:
                  shift = 26;
                  break;
               case 29:
                  shift = 51;
                  break;
               case 30:
                  shift = 35;
                  break;
               case 31:
                  shift = 46;
                  break;
               case 32:
                  shift = 6;
                  break;
               case 33:
                  shift = 16;
                  break;
               case 34:
                  shift = 7;
                  break;
               case 35:
                  shift = 41;
                  break;
               case 36:
                  shift = 38;
                  break;
               case 37:
                  shift = 25;
                  break;
               case 38:
                  shift = 31;
                  break;
               case 39:
                  shift = 9;
                  break;
               case 40:
                  shift = 3;
                  break;
               case 41:
                  shift = 56;
                  break;
               case 42:
                  shift = 49;
                  break;
               case 43:
                  shift = 60;
                  break;
               case 44:
                  shift = 45;
                  break;
               case 45:
                  shift = 14;
                  break;
               case 46:
                  shift = 43;
                  break;
               case 47:
                  shift = 40;
                  break;
               case 48:
                  shift = 42;
                  break;
               case 49:
                  shift = 58;
                  break;
               case 50:
                  shift = 30;
                  break;
               case 51:
                  shift = 20;
                  break;
               case 52:
                  shift = 1;
                  break;
               case 53:
                  shift = 28;
                  break;
               case 54:
                  shift = 2;
                  break;
               case 55:
                  shift = 19;
                  break;
               case 56:
                  shift = 61;
                  break;
               case 57:
                  shift = 4;
                  break;
               case 58:
                  shift = 13;
                  break;
               case 59:
                  shift = 50;
                  break;
               case 60:
                  shift = 62;
                  break;
               case 61:
                  shift = 53;
                  break;
               case 62:
                  shift = 36;
                  break;
               default:
                  shift = 22;
            }

            int[] masks = new int[6];

            // The six masks come from the six 7-bit groups of the low 42 bits, highest first: i =
            // 0 uses bits 35 to 41 and i = 5 uses bits 0 to 6.
            for(int i = 0; i < 6; ++i) {
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               // The subtraction wraps into 0 to 127. For example, a group value of 10 with shift
               // 34 gives -24, and adding 128 makes it 104.
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)encoded).toCharArray();

            // Masks repeat every six characters, so character 7 uses masks[1]. A zero mask ends
            // decoding and leaves the remaining characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int mask;
               if ((mask = masks[i % masks.length]) == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // resolvedCache keeps the encoded String, so the resolvers still treat this entry as
            // unresolved until they store a member.
            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Searches owner's declared fields, then each superinterface depth-first in declaration order.
    * Superclasses are walked by resolveField, not here.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found;
               if ((found = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The first character of the name selects the kind of member handle to build.
   private static MethodHandle createAccessHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // Declared before the try so the failure message can name whichever member was resolved.
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         char kind;
         // 'v' makes an instance getter, 'î' an instance setter, 'Ë' a static getter and 'Z' a
         // static setter.
         if ((kind = name.charAt(0)) == 'v' || kind == 'î' || kind == 'Ë' || kind == 'Z') {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'v') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 'î') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'Ë') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 'j' looks up a virtual method and 'ó' a static one. Any other character uses
            // findSpecial with owner as the special caller.
            if (kind == 'j') {
               handle = lookup.findVirtual(owner, methodName, signature);
            } else if (kind == 'ó') {
               handle = lookup.findStatic(owner, methodName, signature);
            } else {
               handle = lookup.findSpecial(owner, methodName, signature, owner);
            }
         }

         // Every call site passes the long key as its last argument, which the member does not
         // take. For example, a getter of type (Object)T becomes (Object,long)T and then matches a
         // site of type (Object,long)Object.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // An empty name makes charAt throw, which lands here; the message shows " null " because
         // no member was set.
         StringBuilder message;
         (message = new StringBuilder()).append(e.getClass().getName());
         message.append(" : ");
         message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         message.append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Entry format: owner class key, name, then parameter and return type keys, each ended by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      // A cached Method means this descriptor has already been parsed and searched.
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = decodedStrings[index];
         // The owner's key is written in base 36 before the first '\b'.
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the '\b' characters after the name. For a descriptor such as
         // owner\bname\bA\bB\b, typeCount becomes 2.
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         // The last type is the return type, so in that example A is the only parameter and B the
         // return type. With no type after the name, the count is -1 and the array allocation
         // throws NegativeArraySizeException.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            // Each key resolves through resolveClass. After the loop, returnType holds the last
            // one.
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         // First pass: methods declared on owner and its superclasses. It stops at
         // java.lang.Object or at a null superclass.
         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(244013260928214L);
               break;
            }
         }

         // Second pass: the superinterfaces of each class in the chain, searched recursively. This
         // finds methods declared only on interfaces. When a superclass is null, the walk
         // continues from the class resolved by the fixed key.
         current = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(244013260928214L);
            }
         }

         // Reached only when both passes fail. The message lists owner, return type, name and the
         // parameter types separated by commas.
         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchMethodException in ");
         message.append(owner.getName());
         message.append(' ');
         message.append(returnType.getName());
         message.append(' ');
         message.append(name);
         message.append('(');

         for(int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Checks owner's declared methods, then recurses into its superinterfaces depth-first. The
    * first match wins.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found;
               if ((found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // Links the call site to the resolved member on first call, then invokes it.
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last site argument is the boxed long key that selects the member's descriptor.
         MethodHandle handle = createAccessHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         // Retargeting means later calls through this site go straight to the member.
         // explicitCastArguments adapts the handle's types to the site's type, for example by
         // casting a return value.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The first call is still completed here. The spreader length equals the handle's arity
         // because dropArguments restored the key slot.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Checked throwables propagate unchanged, without wrapping.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The initial target binds lookup, the site itself, name and type in front and gathers the
    * site's own arguments into an Object[]. This way the first call reaches invokeBootstrap, which
    * can retarget the same site.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                  0,
                  new Object[]{lookup, site, name, type}
               ),
               type
            )
         );
         return site;
      } catch (Exception e) {
         // The message begins with " : " followed by the name and the type, and keeps the
         // exception as its cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   // Entry format: owner class key, name and field type key, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      // A cached Field skips parsing and searching.
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = decodedStrings[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         ++nameEnd;
         // Unlike method descriptors, the type key runs to the end of the string with no closing
         // '\b'.
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // For each class: its declared fields, then its superinterfaces recursively, then its
         // superclass.
         while(true) {
            Field field;
            if ((field = findDeclaredField(current, name, fieldType)) != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found;
                  if ((found = findFieldInHierarchy(interfaces[i], name, fieldType)) != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            // Fails only after java.lang.Object's own fields and interfaces have been searched.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message;
               (message = new StringBuffer()).append("NoSuchFieldException in ");
               message.append(owner.getName());
               message.append(' ');
               message.append(fieldType.getName());
               message.append(' ');
               message.append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, switches the walk to the class
            // resolved by the fixed key.
            if (current == null) {
               current = resolveClass(244013260928214L);
            }
         }
      }
   }

   /**
    * Needs the same name, an identical return type and identical parameter types compared with ==,
    * so a subtype does not match.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = null;
      Method[] methods = owner.getDeclaredMethods();
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int position = 0;

               // With zero parameters it returns on the first pass. On the first unequal type the
               // loop exits and the scan moves to the next method.
               do {
                  if (position >= parameterCount) {
                     return method;
                  }
               } while(types[position] == parameterTypes[position++]);
            }
         }
      }

      return null;
   }

   /**
    * At call sites T is inferred as RuntimeException, so the compiler accepts it. The erased cast
    * rethrows any throwable unchanged, and the declared return type lets callers write "throw".
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static MethodHandle invokeBootstrapHandle() {
      CallLinkage linked;
      // Cell 0 caches either the handle or the linkage error for invokeBootstrap. After a failure,
      // every later call rethrows that same error without another lookup.
      if ((linked = CallLinkage.cells.get(0)) == null) {
         try {
            linked = CallLinkage.keep(
               0, MethodHandles.lookup().findStatic(ProfileData.class, "", invokeBootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // failure translates the reflective exception so it can be stored as a LinkageError.
            linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeBootstrapType() {
      // The lookup needs these exact types, matching invokeBootstrap's parameters.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String stringSite0(int id, long key) {
      CallLinkage linked;
      // Cell 1 caches this site's CallSite, or the error from building it.
      if ((linked = CallLinkage.cells.get(1)) == null) {
         try {
            linked = CallLinkage.keep(
               1, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      try {
         // invokeExact needs the static type (int,long)String exactly; changing the cast or the
         // argument types throws WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      CallLinkage linked;
      // Cell 2 holds the bootstrap handle shared by all eight string sites, so it is looked up
      // once.
      if ((linked = CallLinkage.cells.get(2)) == null) {
         try {
            linked = CallLinkage.keep(
               2, MethodHandles.lookup().findStatic(ProfileData.class, "", stringBootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      // The standard bootstrap shape of lookup, name and type returning a CallSite; site() passes
      // exactly these three arguments.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      // The type shared by all string sites; site() compares the built target's type with it.
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringSite1(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0 but caches its site in cell 3.
      if ((linked = CallLinkage.cells.get(3)) == null) {
         try {
            linked = CallLinkage.keep(
               3, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 4.
      if ((linked = CallLinkage.cells.get(4)) == null) {
         try {
            linked = CallLinkage.keep(
               4, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite3(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 5.
      if ((linked = CallLinkage.cells.get(5)) == null) {
         try {
            linked = CallLinkage.keep(
               5, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite4(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 6.
      if ((linked = CallLinkage.cells.get(6)) == null) {
         try {
            linked = CallLinkage.keep(
               6, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite5(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 7.
      if ((linked = CallLinkage.cells.get(7)) == null) {
         try {
            linked = CallLinkage.keep(
               7, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite6(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 8.
      if ((linked = CallLinkage.cells.get(8)) == null) {
         try {
            linked = CallLinkage.keep(
               8, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String stringSite7(int id, long key) {
      CallLinkage linked;
      // Works like stringSite0, using cell 9, the last of the ten cells.
      if ((linked = CallLinkage.cells.get(9)) == null) {
         try {
            linked = CallLinkage.keep(
               9, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static HookException unwrap(HookException exception) {
      return exception;
   }

   /**
    * One cached linkage result: either a value or the LinkageError raised while producing it.
    */
   private static final class CallLinkage {
      /**
       * Indexes 0 to 9 are used by the methods above. The atomic array makes a stored record
       * visible to every thread.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // Stores only into an empty cell and then returns whatever the cell holds. Threads that
         // race therefore all receive the first record stored, whether it holds a value or an
         // error.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is rethrown on every call, so a failed link is never retried.
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            // The arguments are lookup, name and type, so arguments[2] is the requested site type.
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap method that takes a Lookup first and at least two parameters.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Passing the result through identity for the class in arguments[2] casts it to
               // that class; a mismatch is wrapped below.
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         // IncompatibleClassChangeError covers every other type.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original's cause, or the original exception when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Rethrows like rethrowUnchecked, for use by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
